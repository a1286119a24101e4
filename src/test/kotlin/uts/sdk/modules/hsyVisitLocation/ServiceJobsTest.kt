/*
 * Drives the background visit-location service under Robolectric. startByJs, updateConfigByJs and
 * stopByJs are called as the script side would call them, and the intent they start is then
 * delivered by hand to a VisitLocationService built through Robolectric. Host supplies the
 * application, location fixes, permission grants and clock idling. It records each callback's name
 * in calls and its argument in results at the same index, so each test asserts on the order of
 * tick, success and fail and on what the shared preferences keep afterwards.
 */
package uts.sdk.modules.hsyVisitLocation

import android.Manifest
import android.app.Service
import android.content.Context
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSystem

/** start, updateConfig, stop and getStatus through the host's entry points. */
@RunWith(RobolectricTestRunner::class)
class ServiceJobsTest {
	private val now get() = ShadowSystem.currentTimeMillis()

	/**
	 * By default the session began a second ago and runs for an hour, and 00:00 to 00:00 opens the
	 * report window all day. startByJs only starts the service through the application, so the
	 * test takes that intent and runs onCreate and onStartCommand itself; idling then lets the
	 * first loop run, which yields the first tick.
	 */
	private fun start(host: Host, sessionStart: Long = now - 1000, sessionEnd: Long = now + 3_600_000, offset: Long = 0): ServiceController<VisitLocationService> {
		startByJs(VisitLocationOptionsJSONObject().apply {
			sessionId = 7
			visitId = 3
			sessionStartTime = sessionStart
			sessionEndTime = sessionEnd
			reportSeconds = 60
			startTime = "00:00"
			endTime = "00:00"
			clockOffset = offset
			tick = host.callback("tick")
			success = host.callback("success")
			fail = host.callback("fail")
		})
		val intent = shadowOf(host.application).nextStartedService
		val controller = Robolectric.buildService(VisitLocationService::class.java, intent).create().startCommand(0, 1)
		host.idle()
		return controller
	}

	/**
	 * The same preferences file holds the queue and the saved session fields such as sessionId,
	 * visitId and reportSeconds.
	 */
	private fun store(host: Host) = host.application.getSharedPreferences(QUEUE_STORAGE_NAME, Context.MODE_PRIVATE)

	@Test
	fun startReportsAConvertedFixAndQueuesIt() {
		val host = Host()
		val service = start(host).get()
		// While a session runs, the service holds a wake lock and stays in the foreground under
		// NOTIFICATION_ID.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
		assertEquals(NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
		// The WGS-84 fix is reported in GCJ-02 with the same numbers RulesTest checks, and its
		// client point id starts with the session id 7.
		host.fix(116.397, 39.909)
		assertEquals(listOf("tick", "success"), host.calls)
		val location = host.results[1] as VisitLocation
		assertEquals(116.403243506, location.longitude.toDouble(), 1e-6)
		assertEquals(39.910403397, location.latitude.toDouble(), 1e-6)
		assertTrue(location.clientPointId.startsWith("7-"))
		assertEquals(listOf(location.clientPointId), readPendingLocationsByJs().map { it.clientPointId })
	}

	@Test
	fun aFixIsStampedOnTheSessionsOffsetClock() {
		val host = Host()
		// The device clock runs 8 days ahead of the session's.
		val offset = -8 * 86_400_000L
		// Session start and end are shifted by the same offset, so the window is open on the
		// session's clock.
		start(host, now + offset - 1000, now + offset + 3_600_000, offset)
		host.fix(116.397, 39.909)
		assertEquals(now + offset, (host.results[1] as VisitLocation).collectedTime.toLong())
		// The queue keeps this point although it is stamped 8 days behind the device clock, unlike
		// the 8-day-old point RulesTest drops with no session running.
		assertEquals(1, readPendingLocationsByJs().size)
	}

	@Test
	fun aFixWithinTheIntervalIsDroppedAndTheNextLoopsPasses() {
		val host = Host()
		start(host)
		host.fix(116.397, 39.909)
		// The network fix 5 s after the first falls within the 60 s interval and yields nothing.
		// At 60 s in total the loop ticks again, and the next fix is accepted.
		host.idle(5)
		host.fix(116.398, 39.908, LocationManager.NETWORK_PROVIDER)
		host.idle(55)
		host.fix(116.399, 39.907)
		assertEquals(listOf("tick", "success", "tick", "success"), host.calls)
		assertEquals(2, readPendingLocationsByJs().size)
	}

	@Test
	fun startFailsWithoutPermissionAndWithoutProviders() {
		val host = Host(fine = false)
		// The tick comes before the permission failure. After the grant, with both providers off,
		// the loop 60 s later fails again: results[2] is its tick and results[3] the second
		// message, so a failure does not end the loop.
		start(host)
		assertEquals(listOf("tick", "fail"), host.calls)
		assertEquals("未授予定位权限", host.results[1])
		host.grant(Manifest.permission.ACCESS_FINE_LOCATION)
		host.providers(gps = false, network = false)
		host.idle(60)
		assertEquals("系统定位服务不可用", host.results[3])
	}

	@Test
	fun theServiceStopsItselfWhenTheSessionHasEnded() {
		val host = Host()
		// The session ended an hour ago, so the service stops itself before any callback.
		val service = start(host, now - 7_200_000, now - 3_600_000).get()
		assertTrue(shadowOf(service).isStoppedBySelf)
		assertEquals(emptyList<String>(), host.calls)
	}

	@Test
	fun aStickyRestartRestoresTheSavedSessionAndNoSessionStops() {
		val host = Host()
		val service = start(host).get()
		// A null intent is the system's sticky restart: with a saved session the service resumes,
		// ticks again and returns START_STICKY. After stopByJs it returns START_NOT_STICKY and
		// stops.
		assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2))
		host.idle()
		assertEquals(listOf("tick", "tick"), host.calls)
		stopByJs()
		assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 3))
		assertTrue(shadowOf(service).isStoppedBySelf)
	}

	@Test
	fun updateConfigReplacesTheLoop() {
		val host = Host()
		val controller = start(host)
		updateConfigByJs(VisitLocationConfigJSONObject().apply {
			sessionId = 7
			visitId = 4
			sessionStartTime = now - 1000
			sessionEndTime = now + 3_600_000
			reportSeconds = 5
			startTime = "00:00"
			endTime = "00:00"
			clockOffset = 0
		})
		// The update sends a new start intent, which the test delivers to the same service.
		controller.withIntent(shadowOf(host.application).nextStartedService).startCommand(0, 2)
		host.idle(60)
		// One tick from start, then one every 15 s (5 is clamped) from the update on; the old loop's is gone.
		assertEquals(6, host.calls.count { it == "tick" })
		// The saved config holds the clamped 15 and the new visit id, the values a sticky restart
		// restores.
		assertEquals(15, store(host).getInt("reportSeconds", 0))
		assertEquals(4, store(host).getInt("visitId", 0))
	}

	@Test
	fun stopEndsTheServiceAndKeepsTheQueue() {
		val host = Host()
		val controller = start(host)
		host.fix(116.397, 39.909)
		stopByJs()
		assertEquals(VisitLocationService::class.java.name, shadowOf(host.application).nextStoppedService.component!!.className)
		// Once onDestroy has run, the saved session is gone, but the queued point stays for a
		// later upload.
		controller.destroy()
		assertFalse(store(host).contains("sessionId"))
		assertEquals(1, readPendingLocationsByJs().size)
		assertFalse(getStatusByJs().running)
	}

	@Test
	fun getStatusFollowsTheServiceAndPermissions() {
		val host = Host()
		val controller = start(host)
		// running follows the service's lifetime, not stopByJs, and backgroundAuthorized stays
		// false until ACCESS_BACKGROUND_LOCATION is granted, even with fine location held.
		assertTrue(getStatusByJs().running)
		assertFalse(getStatusByJs().backgroundAuthorized)
		host.grant(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
		assertTrue(getStatusByJs().backgroundAuthorized)
		controller.destroy()
		assertFalse(getStatusByJs().running)
	}
}
