/*
 * Checks the one-shot system location request. getCurrentSystemLocationByJs answers through a
 * single success or fail callback with the fix converted to GCJ-02, and
 * cancelCurrentSystemLocationByJs silences a pending request. requestBackgroundPermissionByJs asks
 * the activity only for the permissions still missing. Host supplies fixes, providers and grants
 * and records callback names and arguments.
 */
package uts.sdk.modules.hsyVisitLocation

import android.Manifest
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** getCurrentSystemLocation, cancelCurrentSystemLocation and requestBackgroundPermission. */
@RunWith(RobolectricTestRunner::class)
class SystemLocationJobsTest {
	/**
	 * Each call starts a fresh request with only success and fail registered.
	 */
	private fun request(host: Host) = getCurrentSystemLocationByJs(SystemLocationOptionsJSONObject().apply {
		success = host.callback("success")
		fail = host.callback("fail")
	})

	@Test
	fun aFreshFixComesBackOnceInGcj02() {
		val host = Host()
		request(host)
		host.fix(116.397, 39.909)
		// The second fix arrives after success has been reported, so it calls nothing.
		host.fix(116.398, 39.908, LocationManager.NETWORK_PROVIDER)
		assertEquals(listOf("success"), host.calls)
		val location = host.results[0] as SystemLocation
		assertEquals(116.403243506, location.longitude.toDouble(), 1e-6)
		assertEquals(39.910403397, location.latitude.toDouble(), 1e-6)
	}

	@Test
	fun aRecentLastKnownFixIsUsedWithoutANewRequest() {
		val host = Host()
		// A fix delivered before the request serves as the last known network location, so the
		// request answers at once and shifts 121.4737 east by 0.004523059.
		host.fix(121.4737, 31.2304, LocationManager.NETWORK_PROVIDER)
		request(host)
		assertEquals(listOf("success"), host.calls)
		assertEquals(121.478223059, (host.results[0] as SystemLocation).longitude.toDouble(), 1e-6)
	}

	@Test
	fun aMissingPermissionOrNoProviderFails() {
		val host = Host(fine = false)
		// These are the same checks the service runs at start, but the messages here are in
		// English.
		request(host)
		host.grant(Manifest.permission.ACCESS_FINE_LOCATION)
		host.providers(gps = false, network = false)
		request(host)
		assertEquals(listOf("fail", "fail"), host.calls)
		assertEquals(listOf("Location permission not granted", "System location service unavailable"), host.results)
	}

	@Test
	fun afterCancelAFixCallsNothing() {
		val host = Host()
		request(host)
		cancelCurrentSystemLocationByJs()
		host.fix(116.397, 39.909)
		assertEquals(emptyList<String>(), host.calls)
	}

	@Test
	fun requestBackgroundPermissionAsksForWhatIsMissing() {
		val host = Host(fine = false)
		// Without fine location, the foreground pair of coarse and fine is asked for first; once
		// fine is granted, only background is asked for.
		requestBackgroundPermissionByJs()
		assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
			shadowOf(host.activity).lastRequestedPermission.requestedPermissions.toList())
		host.grant(Manifest.permission.ACCESS_FINE_LOCATION)
		requestBackgroundPermissionByJs()
		assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
			shadowOf(host.activity).lastRequestedPermission.requestedPermissions.toList())
	}
}
