/*
 * Runs a foreground service that keeps asking for single location fixes during a visit session and
 * records each fix it accepts. onStartCommand reads the session parameters from the intent, or
 * from shared preferences when the system restarts the service with a null intent. It then starts
 * a handler loop that uses this object as its Runnable. Each run stops the service once the
 * session end has passed; otherwise it requests one GPS and/or network fix and posts itself again.
 * Fixes arrive in onLocationChanged on the main looper, where they are throttled, converted with
 * wgs84ToGcj02, queued and passed to the success callback.
 */
package uts.sdk.modules.hsyVisitLocation

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import io.dcloud.uts.replace
import io.dcloud.uts.substring

import java.util.UUID

/**
 * This one object is both the task posted to handler and the listener passed to every
 * requestSingleUpdate call, so removeUpdates(this) cancels all of its outstanding requests.
 */
class VisitLocationService : Service(), LocationListener, Runnable {
  private var locationManager: LocationManager? = null
  private var wakeLock: PowerManager.WakeLock? = null
  /**
   * Bound to the main looper, the same looper given to requestSingleUpdate, so the loop and the
   * location callbacks run on one thread.
   */
  private val handler = Handler(Looper.getMainLooper())

  private var sessionId: Long = 0
  private var visitId: Int = 0
  private var sessionStartTime: Long = 0
  private var sessionEndTime: Long = 0
  private var reportSeconds: Int = 60
  private var startTime: String = "08:00"
  private var endTime: String = "18:00"
  /**
   * Milliseconds added to System.currentTimeMillis() for the end check and for collectedTime; the
   * throttle in onLocationChanged uses the raw device clock instead.
   */
  private var clockOffset: Long = 0
  /**
   * Device-clock time of the last accepted fix; 0 means none yet, so the first fix always passes
   * the throttle.
   */
  private var lastCollectedTime: Long = 0

  override fun onCreate() {
    super.onCreate()
    serviceRunning = true
    locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

    val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hsy:VisitLocation")
    // Acquired without a timeout and released only in onDestroy.
    wakeLock?.acquire()

    startAsForeground()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A new start command replaces any running loop, cancelling pending runs, delayed network
    // requests and outstanding single updates before the new parameters are read.
    handler.removeCallbacksAndMessages(null)
    locationManager?.removeUpdates(this)
    val prefs = getSharedPreferences(QUEUE_STORAGE_NAME, Context.MODE_PRIVATE)

    // A null intent means the system restarted the service after START_STICKY, so the last
    // persisted parameters are restored.
    if (intent != null) {
      sessionId = intent.getLongExtra("sessionId", 0)
      visitId = intent.getIntExtra("visitId", 0)
      sessionStartTime = intent.getLongExtra("sessionStartTime", 0)
      sessionEndTime = intent.getLongExtra("sessionEndTime", 0)
      reportSeconds = normalizeReportSeconds(intent.getIntExtra("reportSeconds", 60))
      startTime = intent.getStringExtra("startTime") ?: "08:00"
      endTime = intent.getStringExtra("endTime") ?: "18:00"
      clockOffset = intent.getLongExtra("clockOffset", 0)

      // Persisted so that the null-intent branch can rebuild the same session after a restart.
      prefs.edit()
        .putLong("sessionId", sessionId)
        .putInt("visitId", visitId)
        .putLong("sessionStartTime", sessionStartTime)
        .putLong("sessionEndTime", sessionEndTime)
        .putInt("reportSeconds", reportSeconds)
        .putString("startTime", startTime)
        .putString("endTime", endTime)
        .putLong("clockOffset", clockOffset)
        .apply()
    } else {
      sessionId = prefs.getLong("sessionId", 0)
      visitId = prefs.getInt("visitId", 0)
      sessionStartTime = prefs.getLong("sessionStartTime", 0)
      sessionEndTime = prefs.getLong("sessionEndTime", 0)
      reportSeconds = prefs.getInt("reportSeconds", 60)
      startTime = prefs.getString("startTime", "08:00") ?: "08:00"
      endTime = prefs.getString("endTime", "18:00") ?: "18:00"
      clockOffset = prefs.getLong("clockOffset", 0)
    }

    // START_NOT_STICKY keeps the system from restarting a service that has no valid session.
    if (sessionId <= 0) {
      stopSelf()
      return START_NOT_STICKY
    }

    // A delay of 0 makes the first request happen right away.
    schedule(0)
    return START_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? {
    return null
  }

  private fun startAsForeground() {
    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = NotificationChannel(CHANNEL_ID, "示例应用后台服务", NotificationManager.IMPORTANCE_LOW)
      channel.description = "用于保持示例应用后台运行"
      manager.createNotificationChannel(channel)
    }
    val icon = applicationInfo.icon
    val notification = NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(icon)
      .setContentTitle("示例应用后台运行中")
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .build()
    startForeground(NOTIFICATION_ID, notification)
  }

  private fun schedule(delayMs: Long) {
    // Clearing first leaves at most one pending run, but it also drops any delayed network
    // request.
    handler.removeCallbacksAndMessages(null)
    handler.postDelayed(this, delayMs)
  }

  override fun run() {
    val now = System.currentTimeMillis() + clockOffset
    if (sessionEndTime <= now) {
      stopSelf()
      return
    }

    locationOptions?.tick?.invoke()

    requestOneLocation()
    val loopMs = reportSeconds * 1000L
    // Outside the session window, long intervals are capped at one minute. For example,
    // reportSeconds 300 gives 300000 ms inside the window but 60000 ms outside it; intervals of 60
    // s or less are used unchanged.
    val nextDelayMs = if (!inSessionWindow(sessionStartTime, sessionEndTime, clockOffset) && loopMs > 60000) {
      60000L
    } else {
      loopMs
    }
    // Posts directly rather than through schedule, so this iteration's delayed network request
    // stays queued.
    handler.postDelayed(this, nextDelayMs)
  }

  private fun requestOneLocation() {
    if (sessionId <= 0) return
    if (!inSessionWindow(sessionStartTime, sessionEndTime, clockOffset)) return
    if (!inReportWindow(startTime, endTime, clockOffset)) return
    // Without the permission, the fail callback fires on every tick inside the report window.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      locationOptions?.fail?.invoke("未授予定位权限")
      return
    }

    try {
      val lm = locationManager!!
      val gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
      val networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
      if (!gpsEnabled && !networkEnabled) {
        locationOptions?.fail?.invoke("系统定位服务不可用")
        return
      }
      if (gpsEnabled) {
        lm.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, Looper.getMainLooper())
      }
      // GPS 可用时，网络定位延迟 5 秒再请求
      if (networkEnabled) {
        if (gpsEnabled) {
          // The network request waits 5000 ms behind GPS; both fixes may still arrive, and the
          // throttle in onLocationChanged drops the later one.
          handler.postDelayed({ requestNetworkLocation() }, 5000)
        } else {
          requestNetworkLocation()
        }
      }
    } catch (e: Exception) {
      locationOptions?.fail?.invoke(e.message ?: "定位失败")
      return
    }
  }

  fun requestNetworkLocation() {
    if (sessionId <= 0) return
    if (!inSessionWindow(sessionStartTime, sessionEndTime, clockOffset)) return
    if (!inReportWindow(startTime, endTime, clockOffset)) return
    val lm = locationManager ?: return
    if (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) return
    try {
      lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, Looper.getMainLooper())
    } catch (e: Exception) {
      locationOptions?.fail?.invoke(e.message ?: "网络定位失败")
    }
  }

  override fun onFlushComplete(requestCode: Int) {
  }

  override fun onLocationChanged(location: Location) {
    if (!inSessionWindow(sessionStartTime, sessionEndTime, clockOffset)) return
    if (!inReportWindow(startTime, endTime, clockOffset)) return

    // 距上次采集不足上报间隔的 80% 时忽略本次定位
    val now = System.currentTimeMillis()
    // With reportSeconds 60 the minimum gap is 48000 ms, so a second fix within the same iteration
    // is discarded while the next iteration, about 60000 ms later, passes.
    val minIntervalMs = reportSeconds * 800L
    if (lastCollectedTime > 0 && now - lastCollectedTime < minIntervalMs) {
      return
    }
    // Updated before the fix is built, so any fix dropped later in this method still resets the
    // throttle.
    lastCollectedTime = now

    val gcj02 = wgs84ToGcj02(location.longitude, location.latitude)

    // Only the stored timestamp carries clockOffset; lastCollectedTime stays on the device clock.
    val collectedTime = now + clockOffset
    // Fields the fix lacks become 0. The id joins sessionId, collectedTime and the first 12
    // characters of a random UUID with its dashes removed.
    val loc = VisitLocation(
      sessionId,
      visitId,
      gcj02[0],
      gcj02[1],
      if (location.hasAccuracy()) location.accuracy else 0,
      if (location.hasSpeed()) location.speed else 0,
      if (location.hasBearing()) location.bearing else 0,
      if (location.hasAltitude()) location.altitude else 0,
      reportSeconds,
      collectedTime,
      "gcj02",
      "$sessionId-$collectedTime-${UUID.randomUUID().toString().replace("-", "").substring(0, 12)}",
      "android"
    )

    enqueueLocation(loc)
    locationOptions?.success?.invoke(loc)
  }

  /**
   * Each fix in a batch goes through the same checks, so closely spaced ones are usually all
   * dropped after the first.
   */
  override fun onLocationChanged(locations: List<Location>) {
    for (location in locations) {
      onLocationChanged(location)
    }
  }

  @Deprecated("Deprecated in Java")
  override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {
  }

  override fun onProviderEnabled(provider: String) {
  }

  override fun onProviderDisabled(provider: String) {
  }

  override fun onDestroy() {
    // Cancels the loop and pending requests before releasing the wake lock, so no queued run can
    // request a fix after the service is gone.
    handler.removeCallbacksAndMessages(null)
    locationManager?.removeUpdates(this)
    if (wakeLock?.isHeld == true) {
      wakeLock?.release()
    }
    stopForeground(true)
    serviceRunning = false
    super.onDestroy()
  }
}
