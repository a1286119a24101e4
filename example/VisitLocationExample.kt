// Plays the host app: hands the runtime its application and activity, grants location and calls the
// module's …ByJs entry points as the host's JavaScript does. Robolectric is the Android system.
package example

import android.Manifest
import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystem
import uts.sdk.modules.hsyVisitLocation.*
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VisitLocationExample {
	/**
	 * Formats the module's two result types as longitude,latitude and coordinate type, adding the
	 * clientPointId for a VisitLocation; any other value, null included, goes through string
	 * interpolation.
	 */
	private fun show(value: Any?): String = when (value) {
		is VisitLocation -> "${value.longitude},${value.latitude} ${value.coordinateType} clientPointId=${value.clientPointId}"
		is SystemLocation -> "${value.longitude},${value.latitude} ${value.coordinateType}"
		else -> "$value"
	}

	/**
	 * Prints the name and then each argument through show; trim removes the trailing space left
	 * when the callback gets no arguments.
	 */
	private fun callback(name: String) = UTSCallback { args -> println("$name ${args.joinToString(" ") { show(it) }}".trim()) }

	@Test
	fun run() {
		val application = RuntimeEnvironment.getApplication()
		val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		UTSAndroid.attach(application, activity)
		shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
		// Sets Robolectric's clock, which ShadowSystem.currentTimeMillis reads below, to the real
		// wall-clock time.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
		val gps = shadowOf(application.getSystemService(LocationManager::class.java))
		val looper = shadowOf(Looper.getMainLooper())
		// The system property fixes holds semicolon-separated longitude,latitude pairs; a
		// non-number throws here, and a pair with fewer than two numbers makes the destructuring
		// in the loop below throw.
		val fixes = System.getProperty("fixes", "116.397,39.909;121.4737,31.2304").split(";").map { it.split(",").map(String::toDouble) }

		val now = ShadowSystem.currentTimeMillis()
		startByJs(VisitLocationOptionsJSONObject().apply {
			sessionId = 1
			visitId = 1
			sessionStartTime = now
			sessionEndTime = now + 3_600_000
			reportSeconds = 60
			// Equal start and end times count as inside the report window at any hour (see
			// RulesTest), so the time of day doesn't hold back any report.
			startTime = "00:00"
			endTime = "00:00"
			clockOffset = 0
			tick = callback("tick")
			success = callback("success")
			fail = callback("fail")
		})
		// Android creates and starts the service that start asked for.
		val service = Robolectric.buildService(VisitLocationService::class.java, shadowOf(application).nextStartedService).create().startCommand(0, 1)
		// Runs the work the service posted on the main looper, so its startup has happened before
		// the one-off request and the fixes.
		looper.idle()
		// A one-off request while the service runs: the device's next fix answers both.
		getCurrentSystemLocationByJs(SystemLocationOptionsJSONObject().apply {
			success = callback("getCurrentSystemLocation success")
			fail = callback("getCurrentSystemLocation fail")
		})
		fixes.forEachIndexed { index, (longitude, latitude) ->
			if (index > 0) looper.idleFor(Duration.ofSeconds(60))
			gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
				this.longitude = longitude
				this.latitude = latitude
				accuracy = 5f
				time = ShadowSystem.currentTimeMillis()
			})
			looper.idle()
		}

		val pending = readPendingLocationsByJs()
		println("readPendingLocations ${pending.joinToString(" ") { it.clientPointId }}")
		// pending[0] throws if nothing was queued; acknowledging its id removes it, so the count
		// printed next is one less.
		acknowledgeLocationsByJs(_uA(pending[0].clientPointId))
		println("acknowledgeLocations ${pending[0].clientPointId}; pending now ${readPendingLocationsByJs().size}")
		val status = getStatusByJs()
		println("getStatus running=${status.running} backgroundAuthorized=${status.backgroundAuthorized}")
		requestBackgroundPermissionByJs()
		println("requestBackgroundPermission asked for ${shadowOf(activity).lastRequestedPermission.requestedPermissions.joinToString()}")
		stopByJs()
		// Android destroys the service that stop asked to end.
		service.destroy()
		println("stop running=${getStatusByJs().running}")
	}
}
