// Stand-in for the host app's UTS runtime (io.dcloud.uts), which no registry serves.
package io.dcloud.uts

import android.app.Activity
import android.app.Application
import android.content.Context

/** The host's side of Android: its application, its current activity and its permission requests. */
object UTSAndroid {
	private var application: Application? = null
	private var activity: Activity? = null

	/** The host hands the runtime its application and its current activity. */
	fun attach(application: Application, activity: Activity?) {
		this.application = application
		this.activity = activity
	}

	fun getAppContext(): Context? = application

	fun getUniActivity(): Activity? = activity

	/** Asks the activity for the permissions; the answer goes to the host's activity, not to success or fail. */
	fun requestSystemPermission(
		context: Activity,
		permissions: UTSArray<String>,
		success: (Boolean, UTSArray<String>) -> Unit,
		fail: (Boolean, UTSArray<String>) -> Unit
	) {
		context.requestPermissions(permissions.toTypedArray(), 1)
	}
}
