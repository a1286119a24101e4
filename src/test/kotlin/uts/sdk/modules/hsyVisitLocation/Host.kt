/*
 * Builds the Android side each test needs (the application, a set-up activity and the shadow
 * LocationManager) and puts the module in a known state: a fixed clock, no running service, no
 * stored options, fine location granted by default and both providers on. Tests make one Host
 * before any module call. Callbacks made by callback record their name in calls and their first
 * argument in results at the same index, so calls[i] and results[i] always belong together.
 */
package uts.sdk.modules.hsyVisitLocation

import android.Manifest
import android.app.Activity
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLocationManager
import org.robolectric.shadows.ShadowSystem
import java.time.Duration

/** Plays the host app for the tests: its application, activity, permissions, providers and callbacks. */
class Host(fine: Boolean = true) {
	val application: Application = RuntimeEnvironment.getApplication()
	val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
	val locationManager: ShadowLocationManager = shadowOf(application.getSystemService(LocationManager::class.java))
	val calls = mutableListOf<String>()
	val results = mutableListOf<Any?>()

	init {
		// The module's clock is Robolectric's (robolectric.properties instruments its package): set it to a day in 2026.
		SystemClock.setCurrentTimeMillis(1_797_000_000_000)
		// Module-level state that would otherwise carry over from an earlier test in the same
		// process.
		serviceRunning = false
		locationOptions = null
		UTSAndroid.attach(application, activity)
		if (fine) grant(Manifest.permission.ACCESS_FINE_LOCATION)
		providers(gps = true, network = true)
	}

	fun grant(vararg permissions: String) = shadowOf(application).grantPermissions(*permissions)

	fun providers(gps: Boolean, network: Boolean) {
		locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, gps)
		locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, network)
	}

	fun callback(name: String) = UTSCallback { args ->
		calls.add(name)
		results.add(args.firstOrNull())
	}

	fun fix(longitude: Double, latitude: Double, provider: String = LocationManager.GPS_PROVIDER) {
		locationManager.simulateLocation(Location(provider).apply {
			this.longitude = longitude
			this.latitude = latitude
			accuracy = 5f
			time = ShadowSystem.currentTimeMillis()
		})
		// Drains the main looper so the module's location listeners have run before the test
		// checks anything.
		idle()
	}

	/**
	 * With the default 0, only tasks already due run; a positive value advances the clock and runs
	 * every task due by then.
	 */
	fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
}
