/*
 * Gets one Android system location fix and reports it exactly once through the success or fail
 * callback of a SystemLocationOptions. start checks the fine-location permission and the enabled
 * providers, then tries a recent cached fix. If that does not finish the request, it asks GPS and
 * network each for a single update on the main looper. A shared completed flag is set by cancel,
 * so successOnce and failOnce fire at most one callback per start. Because cancel also removes the
 * listener and clears options, updates that arrive late are ignored.
 */
package uts.sdk.modules.hsyVisitLocation

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.core.content.ContextCompat

import io.dcloud.uts.UTSAndroid

class CurrentSystemLocationManager : LocationListener {
	private var locationManager: LocationManager? = null
	private var options: SystemLocationOptions? = null
	private var handler: Handler = Handler(Looper.getMainLooper())
	/**
	 * True whenever no request is pending; starting true means listener callbacks before any start
	 * do nothing.
	 */
	private var completed = true

	fun start(options: SystemLocationOptions) {
		// Ends any earlier request first so its pending updates cannot reach the new options.
		cancel()
		this.options = options
		completed = false

		val context = UTSAndroid.getAppContext()!!
		val hasLocationPermission = ContextCompat.checkSelfPermission(
			context,
			Manifest.permission.ACCESS_FINE_LOCATION
		) == PackageManager.PERMISSION_GRANTED
		if (!hasLocationPermission) {
			failOnce("Location permission not granted")
			return
		}

		try {
			val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
			locationManager = manager
			val gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
			val networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
			if (!gpsEnabled && !networkEnabled) {
				failOnce("System location service unavailable")
				return
			}
			val lastLocation = getRecentLocation(manager, gpsEnabled, networkEnabled)
			if (lastLocation != null) {
				successOnce(lastLocation)
				// A cached fix that successOnce dropped leaves the request open for a fresh update.
				if (completed) return
			}
			if (gpsEnabled) {
				// Both providers may be asked at once; whichever answers first with an acceptable
				// fix completes, and cancel then removes this listener from both.
				manager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, Looper.getMainLooper())
			}
			if (networkEnabled) {
				requestNetworkLocation()
			}
		} catch (e: Exception) {
			failOnce(e.message ?: "System location failed")
		}
	}

	// Newest last known fix from the enabled providers, if it is still within the cache window.
	@SuppressLint("MissingPermission")
	private fun getRecentLocation(manager: LocationManager, gpsEnabled: Boolean, networkEnabled: Boolean): Location? {
		try {
			var best: Location? = null
			if (gpsEnabled) {
				best = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
			}
			if (networkEnabled) {
				val networkLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
				// A network fix replaces the GPS one only when strictly newer, so on equal times
				// GPS is kept.
				if (networkLocation != null && (best == null || networkLocation.time > best.time)) {
					best = networkLocation
				}
			}
			if (best == null) return null
			val fixTime = best.time
			// Fixes with no timestamp, or older than SYSTEM_LOCATION_CACHE_MILLIS, give null so
			// start falls through to live updates.
			if (fixTime <= 0L || System.currentTimeMillis() - fixTime > SYSTEM_LOCATION_CACHE_MILLIS.toLong()) {
				return null
			}
			return best
		} catch (_: Exception) {
			return null
		}
	}

	@SuppressLint("MissingPermission")
	private fun requestNetworkLocation() {
		if (completed) return
		val manager = locationManager ?: return
		if (!manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) return
		try {
			manager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, Looper.getMainLooper())
		} catch (e: Exception) {
			failOnce(e.message ?: "System network location failed")
		}
	}

	fun cancel() {
		completed = true
		handler.removeCallbacksAndMessages(null)
		locationManager?.removeUpdates(this)
		locationManager = null
		options = null
	}

	private fun failOnce(message: String) {
		if (completed) return
		// Captured before cancel, which sets options to null.
		val callback = options
		cancel()
		callback?.fail?.invoke(message)
	}

	private fun successOnce(location: Location) {
		if (completed) return
		val wgsLongitude = location.longitude
		val wgsLatitude = location.latitude
		// Out-of-range or exact 0,0 fixes return without completing, so pending provider requests
		// can still deliver another fix.
		if (wgsLongitude < -180.0 || wgsLongitude > 180.0 || wgsLatitude < -90.0 || wgsLatitude > 90.0) {
			return
		}
		if (wgsLongitude == 0.0 && wgsLatitude == 0.0) {
			return
		}
		val gcj02 = wgs84ToGcj02(wgsLongitude, wgsLatitude)
		val callback = options
		val fixTime = location.time
		cancel()
		// accuracy falls back to 0 when the fix has none, and collectedTime falls back to the
		// current clock when the fix has no time.
		callback?.success?.invoke(
			SystemLocation(
				longitude = gcj02[0],
				latitude = gcj02[1],
				accuracy = if (location.hasAccuracy()) location.accuracy else 0,
				collectedTime = if (fixTime > 0L) fixTime else System.currentTimeMillis(),
				coordinateType = "gcj02",
				platform = "android"
			)
		)
	}

	override fun onLocationChanged(location: Location) {
		successOnce(location)
	}

	override fun onLocationChanged(locations: MutableList<Location>) {
		if (locations.isNotEmpty()) {
			// From a batch, only the last entry is used.
			successOnce(locations[locations.size - 1])
		}
	}

	/**
	 * Provider status events do not affect a pending request.
	 */
	override fun onFlushComplete(requestCode: Int) {
	}

	override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {
	}

	override fun onProviderEnabled(provider: String) {
	}

	override fun onProviderDisabled(provider: String) {
	}
}
