// Stand-in for the host app's UTS runtime (io.dcloud.uts), which no registry serves.
package io.dcloud.uts

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager

/** The host's side of Android: its application, its current activity and its permission requests. */
object UTSAndroid {
	private var application: Application? = null
	private var activity: Activity? = null
	private var nextRequestCode = 1
	private val pendingRequests = HashMap<Int, Pair<(Boolean, UTSArray<String>) -> Unit, (Boolean, UTSArray<String>) -> Unit>>()

	/** The host hands the runtime its application and its current activity. */
	fun attach(application: Application, activity: Activity?) {
		this.application = application
		this.activity = activity
	}

	fun getAppContext(): Context? = application

	fun getUniActivity(): Activity? = activity

	/**
	 * Asks the activity for the permissions. When the host passes on the answer, success gets
	 * (true, granted) if all were granted, else fail gets (false, denied).
	 */
	fun requestSystemPermission(
		context: Activity,
		permissions: UTSArray<String>,
		success: (Boolean, UTSArray<String>) -> Unit,
		fail: (Boolean, UTSArray<String>) -> Unit
	) {
		val requestCode = nextRequestCode++
		pendingRequests[requestCode] = Pair(success, fail)
		context.requestPermissions(permissions.toTypedArray(), requestCode)
	}

	/** The host's activity passes on its onRequestPermissionsResult here. */
	fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		val (success, fail) = pendingRequests.remove(requestCode) ?: return
		val granted = UTSArray<String>()
		val denied = UTSArray<String>()
		permissions.forEachIndexed { index, permission ->
			if (grantResults.getOrNull(index) == PackageManager.PERMISSION_GRANTED) granted.add(permission) else denied.add(permission)
		}
		if (denied.isEmpty()) success(true, granted) else fail(false, denied)
	}
}
