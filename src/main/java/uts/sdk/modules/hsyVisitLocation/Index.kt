/*
 * Runs visit location tracking on Android: start, updateConfig and stop pass session settings to
 * VisitLocationService through Intent extras, and stop also removes the saved settings keys from
 * the shared preferences store. Collected points wait in an offline queue, kept as one JSON array
 * string in SharedPreferences. enqueueLocation appends to it, readPendingLocations drops old,
 * unidentified or excess points, and acknowledgeLocations removes the points whose clientPointIds
 * are passed in. Helpers convert WGS84 to GCJ-02 coordinates and test report and session windows
 * against the device clock plus a clockOffset. The ByJs functions wrap JSON-object arguments and
 * callbacks in the typed option classes, then call the plain functions.
 */
package uts.sdk.modules.hsyVisitLocation

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.inc
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.split
import io.dcloud.uts.times

import java.util.Calendar
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

/**
 * Set by start and cleared by stop; updateConfig leaves it unchanged.
 */
var locationOptions: VisitLocationOptions? = null
/**
 * Read by getStatus and reset to false by stop.
 */
var serviceRunning = false

// GCJ-02 坐标转换常量。
val GCJ_PI: Number = 3.141592653589793
/**
 * Used in both the latitude and longitude offset denominators of wgs84ToGcj02.
 */
val GCJ_EARTH_RADIUS: Number = 6378245.0
val GCJ_ECCENTRICITY: Number = 0.006693421622965943
// 离线队列存储在 SharedPreferences 中。
val CHANNEL_ID: String = "hsy_visit_location"
val NOTIFICATION_ID: Int = 16801
val QUEUE_STORAGE_NAME: String = "hsy_visit_location_store"
val QUEUE_STORAGE_KEY: String = "pending_locations"
val MAX_QUEUE_SIZE: Number = 10000
/**
 * In milliseconds, the same unit as collectedTime, and compared against the session-clock time in
 * readPendingLocations.
 */
val MAX_QUEUE_AGE: Number = 604800000
val SYSTEM_LOCATION_CACHE_MILLIS: Number = 120000

/**
 * One shared instance, so getCurrentSystemLocation and cancelCurrentSystemLocation both act on the
 * same manager.
 */
val currentSystemLocationManager = CurrentSystemLocationManager()

// 仅在经纬度落在中国大陆边界内部时做 GCJ-02 偏移，海外坐标保持原样。
fun isOutsideChina(longitude: Number, latitude: Number): Boolean {
	// This is a rectangle test, not a border test, and its edge values count as inside. For
	// example, longitude 139.7 fails here and the point is returned unchanged.
	if (longitude < 72.004 || longitude > 137.8347) {
		return true
	}
	return latitude < 0.8293 || latitude > 55.8271;
}

// GCJ-02 纬度偏移多项式。
fun transformLatitude(longitude: Number, latitude: Number): Number {
	// Both polynomials take coordinates already shifted by (-105, -35) in wgs84ToGcj02, not raw
	// degrees.
	var result: Number = -100.0 + 2.0 * longitude + 3.0 * latitude + 0.2 * latitude * latitude +
		0.1 * longitude * latitude + 0.2 * Math.sqrt(Math.abs(longitude));
	result += (20.0 * Math.sin(6.0 * longitude * GCJ_PI) + 20.0 * Math.sin(2.0 * longitude * GCJ_PI)) * 2.0 / 3.0;
	result += (20.0 * Math.sin(latitude * GCJ_PI) + 40.0 * Math.sin(latitude / 3.0 * GCJ_PI)) * 2.0 / 3.0;
	result += (160.0 * Math.sin(latitude / 12.0 * GCJ_PI) + 320.0 * Math.sin(latitude * GCJ_PI / 30.0)) * 2.0 / 3.0;
	return result
}

// GCJ-02 经度偏移多项式。
fun transformLongitude(longitude: Number, latitude: Number): Number {
	var result: Number = 300.0 + longitude + 2.0 * latitude + 0.1 * longitude * longitude +
		0.1 * longitude * latitude + 0.1 * Math.sqrt(Math.abs(longitude));
	result += (20.0 * Math.sin(6.0 * longitude * GCJ_PI) + 20.0 * Math.sin(2.0 * longitude * GCJ_PI)) * 2.0 / 3.0;
	result += (20.0 * Math.sin(longitude * GCJ_PI) + 40.0 * Math.sin(longitude / 3.0 * GCJ_PI)) * 2.0 / 3.0;
	result += (150.0 * Math.sin(longitude / 12.0 * GCJ_PI) + 300.0 * Math.sin(longitude / 30.0 * GCJ_PI)) * 2.0 / 3.0;
	return result
}

// WGS84 转 GCJ-02，返回 [经度, 纬度]。
fun wgs84ToGcj02(longitude: Number, latitude: Number): UTSArray<Number> {
	if (isOutsideChina(longitude, latitude)) {
		return _uA<Number>(longitude, latitude)
	}
	// For example, (116.4, 39.9) enters the polynomials as (11.4, 4.9).
	val localLatitude = transformLatitude(longitude - 105.0, latitude - 35.0)
	val localLongitude = transformLongitude(longitude - 105.0, latitude - 35.0)
	val radLatitude = latitude / 180.0 * GCJ_PI
	var magic: Number = Math.sin(radLatitude)
	// magic is 1 - e² sin²(lat), which scales the earth radius at this latitude for both offsets
	// below.
	magic = 1 - GCJ_ECCENTRICITY * magic * magic
	val sqrtMagic = Math.sqrt(magic)
	val latitudeOffset =
		(localLatitude * 180.0) / ((GCJ_EARTH_RADIUS * (1 - GCJ_ECCENTRICITY)) / (magic * sqrtMagic) * GCJ_PI)
	val longitudeOffset = (localLongitude * 180.0) /
		((GCJ_EARTH_RADIUS / sqrtMagic) * Math.cos(radLatitude) * GCJ_PI)
	return _uA<Number>(longitude + longitudeOffset, latitude + latitudeOffset)
}

// 解析 HH:mm 为当天分钟数，格式不符时返回 0。
fun parseMinutes(value : String) : Int {
	// Returns 0 only when the string does not split into exactly two parts; each part goes to
	// Integer.parseInt.
	val array : UTSArray<String> = value.split(":")
	if (!numberEquals(array.length, 2)) return 0
	return Integer.parseInt(array[0]) * 60 + Integer.parseInt(array[1])
}

/**
 * Compares minutes of the day in the fixed Asia/Shanghai zone, whatever the device zone is.
 */
fun inReportWindow(startTime : String, endTime : String, clockOffset : Long) : Boolean {
	val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"))
	calendar.timeInMillis = System.currentTimeMillis() + clockOffset
	val now = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
	val start = parseMinutes(startTime)
	val end = parseMinutes(endTime)
	// Equal start and end mean the whole day is open.
	if (start == end) return true
	if (start < end) return now >= start && now < end
	// The window wraps past midnight. For "22:00"-"06:00", start is 1320 and end is 360, so 23:30
	// (1410) and 05:00 (300) are both inside and 12:00 (720) is not.
	return now >= start || now < end
}

// 会话已开始且尚未结束时返回 true。
fun inSessionWindow(sessionStartTime : Long, sessionEndTime : Long, clockOffset : Long) : Boolean {
	val now = System.currentTimeMillis() + clockOffset
	// A start time of 0 or less always yields false. The window is half-open, so now equal to
	// sessionEndTime is already outside.
	return sessionStartTime > 0 && sessionEndTime > now && now >= sessionStartTime
}

/**
 * The keys must match those read in jsonToLocation, or stored points lose fields on reload.
 */
fun locationToJson(location : VisitLocation) : JSONObject {
	val json = JSONObject()
	json.put("sessionId", location.sessionId)
	json.put("visitId", location.visitId)
	json.put("longitude", location.longitude)
	json.put("latitude", location.latitude)
	json.put("accuracy", location.accuracy)
	json.put("speed", location.speed)
	json.put("heading", location.heading)
	json.put("altitude", location.altitude)
	json.put("reportSeconds", location.reportSeconds)
	json.put("collectedTime", location.collectedTime)
	json.put("coordinateType", location.coordinateType)
	json.put("clientPointId", location.clientPointId)
	json.put("platform", location.platform)
	return json
}

fun jsonToLocation(json : JSONObject) : VisitLocation {
	// Missing keys fall back to org.json defaults: 0 for ints and longs and NaN for doubles. A
	// missing clientPointId becomes empty, and readPendingLocations then drops that point.
	return VisitLocation(
		json.optLong("sessionId"),
		json.optInt("visitId"),
		json.optDouble("longitude"),
		json.optDouble("latitude"),
		json.optDouble("accuracy"),
		json.optDouble("speed"),
		json.optDouble("heading"),
		json.optDouble("altitude"),
		json.optInt("reportSeconds"),
		json.optLong("collectedTime"),
		json.optString("coordinateType", "gcj02"),
		json.optString("clientPointId", ""),
		json.optString("platform", "android")
	)
}

/**
 * Rewrites the whole queue as one string on every call; apply() persists it asynchronously.
 */
fun writePendingLocations(locations : UTSArray<VisitLocation>) {
	val array = JSONArray()
	var index : Number = 0
	while (index < locations.length) {
		array.put(locationToJson(locations[index]))
		index++
	}
	UTSAndroid.getAppContext()!!.getSharedPreferences(QUEUE_STORAGE_NAME, Context.MODE_PRIVATE)
		.edit()
		.putString(QUEUE_STORAGE_KEY, array.toString())
		.apply()
}

/**
 * Every read also prunes the queue and writes it back when entries were dropped, so callers get a
 * cleaned list.
 */
fun readPendingLocations() : UTSArray<VisitLocation> {
	val stored = UTSAndroid.getAppContext()!!.getSharedPreferences(QUEUE_STORAGE_NAME, Context.MODE_PRIVATE)
		.getString(QUEUE_STORAGE_KEY, "[]") ?: "[]"
	val result : UTSArray<VisitLocation> = UTSArray()
	// Points are stamped on the session's clock, so their age is measured on it too.
	val now = System.currentTimeMillis() + UTSAndroid.getAppContext()!!.getSharedPreferences(QUEUE_STORAGE_NAME, Context.MODE_PRIVATE).getLong("clockOffset", 0)
	var originalLength : Number = 0
	try {
		val array = JSONArray(stored)
		originalLength = array.length()
		for (index in 0 until array.length()) {
			val location = jsonToLocation(array.getJSONObject(index))
			// 丢弃超过 MAX_QUEUE_AGE 的点和缺少 clientPointId 的点。
			if (location.collectedTime.toLong() >= now - MAX_QUEUE_AGE.toLong() && location.clientPointId.length > 0) {
				result.push(location)
			}
		}
	} catch (e : Exception) {
		// 队列内容无法解析时清空本地队列。
		writePendingLocations(UTSArray())
	}
	// 只保留最新的 MAX_QUEUE_SIZE 条。
	val capped = if (result.length > MAX_QUEUE_SIZE) result.slice(result.length - MAX_QUEUE_SIZE) else result
	// Writes back only when filtering or capping changed the count, which avoids a rewrite on
	// every read.
	if (!numberEquals(capped.length, originalLength)) {
		writePendingLocations(capped)
	}
	return capped
}

fun enqueueLocation(location : VisitLocation) {
	// Going through readPendingLocations means expired entries are pruned before the new point is
	// added.
	val current = readPendingLocations()
	var exists = false
	var index : Number = 0
	while (index < current.length) {
		// 按 clientPointId 去重。
		if (current[index].clientPointId == location.clientPointId) exists = true
		index++
	}
	// A duplicate keeps the stored copy and is not replaced, but the queue is still rewritten.
	if (!exists) current.push(location)
	// New points go to the tail, so the slice drops the oldest. For 10001 entries, slice(1) keeps
	// the last 10000.
	writePendingLocations(if (current.length > MAX_QUEUE_SIZE) current.slice(current.length - MAX_QUEUE_SIZE) else current)
}

fun acknowledgeLocations(clientPointIds : UTSArray<String>) {
	// An empty id list returns without reading or rewriting the queue.
	if (numberEquals(clientPointIds.length, 0)) return
	val pending = readPendingLocations()
	val remaining : UTSArray<VisitLocation> = UTSArray()
	var index : Number = 0
	while (index < pending.length) {
		// Ids that match no pending point are ignored.
		if (clientPointIds.indexOf(pending[index].clientPointId) < 0) {
			remaining.push(pending[index])
		}
		index++
	}
	writePendingLocations(remaining)
}

fun getCurrentSystemLocation(options : SystemLocationOptions) {
	currentSystemLocationManager.start(options)
}

fun cancelCurrentSystemLocation() {
	currentSystemLocationManager.cancel()
}

// 已有精确定位权限且系统支持时请求后台定位权限，否则先请求前台定位权限。
fun requestBackgroundPermission() {
	val context = UTSAndroid.getAppContext()!!
	val startPermissions : UTSArray<String> = _uA("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION")
	// Background location is requested on its own only once fine location is granted on API 29+.
	// Otherwise the two foreground permissions are requested first, so a caller calls again after
	// they are granted.
	val permissions : UTSArray<String> = if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		_uA("android.permission.ACCESS_BACKGROUND_LOCATION")
	else startPermissions
	// Both callbacks are empty, so the outcome is not reported; getStatus shows the granted state.
	UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, permissions, { _, _ ->
	}, { _, _ ->
	})
}

// 通过启动服务下发采集配置。
fun applyServiceConfig(sessionId : Number, visitId : Number, sessionStartTime : Number, sessionEndTime : Number, reportSeconds : Number,
	startTime : String, endTime : String, clockOffset : Number) {
	val context = UTSAndroid.getAppContext()!!
	val intent = Intent(context, VisitLocationService::class.java)
	intent.putExtra("sessionId", sessionId.toLong())
	intent.putExtra("visitId", visitId.toInt())
	intent.putExtra("sessionStartTime", sessionStartTime.toLong())
	intent.putExtra("sessionEndTime", sessionEndTime.toLong())
	// Clamped before sending, so for example 5 becomes 15 and 3600 becomes 1800.
	intent.putExtra("reportSeconds", normalizeReportSeconds(reportSeconds.toInt()))
	intent.putExtra("startTime", startTime)
	intent.putExtra("endTime", endTime)
	intent.putExtra("clockOffset", clockOffset.toLong())
	// API 26+ needs startForegroundService to start the service from the background.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		context.startForegroundService(intent)
	} else {
		context.startService(intent)
	}
}

fun start(options : VisitLocationOptions) {
	// Keeps the options, and their callbacks, in the shared global before the service is started.
	locationOptions = options
	applyServiceConfig(options.sessionId, options.visitId, options.sessionStartTime, options.sessionEndTime, options.reportSeconds,
		options.startTime, options.endTime, options.clockOffset)
}

/**
 * Sends new settings through the same start path as start, without touching locationOptions.
 */
fun updateConfig(config : VisitLocationConfig) {
	applyServiceConfig(config.sessionId, config.visitId, config.sessionStartTime, config.sessionEndTime, config.reportSeconds,
		config.startTime, config.endTime, config.clockOffset)
}

// 停止服务并清除保存的采集配置。
fun stop() {
	val context = UTSAndroid.getAppContext()!!
	context.stopService(Intent(context, VisitLocationService::class.java))
	context.getSharedPreferences(QUEUE_STORAGE_NAME, Context.MODE_PRIVATE)
		.edit()
		.remove("sessionId")
		.remove("visitId")
		.remove("sessionStartTime")
		.remove("sessionEndTime")
		.remove("reportSeconds")
		.remove("startTime")
		.remove("endTime")
		.remove("clockOffset")
		.apply()
	locationOptions = null
	serviceRunning = false
}

fun getStatus() : VisitLocationStatus {
	val context = UTSAndroid.getAppContext()!!
	val hasFine = ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
	// Before API 29 there is no separate background permission, so fine location alone counts.
	val hasBackground = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		(hasFine && ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED)
	else hasFine
	return VisitLocationStatus(serviceRunning, hasBackground)
}

fun readPendingLocationsByJs() : UTSArray<VisitLocation> {
	return readPendingLocations()
}

fun acknowledgeLocationsByJs(clientPointIds : UTSArray<String>) {
	acknowledgeLocations(clientPointIds)
}

fun getCurrentSystemLocationByJs(options : SystemLocationOptionsJSONObject) {
	// Wraps the JS callbacks in typed lambdas so the manager sees plain SystemLocationOptions.
	getCurrentSystemLocation(SystemLocationOptions(
		{ location ->
			options.success(location)
		},
		{ message ->
			options.fail(message)
		}
	))
}

fun cancelCurrentSystemLocationByJs() {
	cancelCurrentSystemLocation()
}

fun requestBackgroundPermissionByJs() {
	requestBackgroundPermission()
}

fun startByJs(options : VisitLocationOptionsJSONObject) {
	start(VisitLocationOptions(
		options.sessionId,
		options.visitId,
		options.sessionStartTime,
		options.sessionEndTime,
		options.reportSeconds,
		options.startTime,
		options.endTime,
		options.clockOffset,
		{
			// The tick callback takes no arguments and is forwarded as-is.
			options.tick()
		},
		{ location ->
			options.success(location)
		},
		{ message ->
			options.fail(message)
		}
	))
}

fun updateConfigByJs(config : VisitLocationConfigJSONObject) {
	updateConfig(VisitLocationConfig(
		config.sessionId,
		config.visitId,
		config.sessionStartTime,
		config.sessionEndTime,
		config.reportSeconds,
		config.startTime,
		config.endTime,
		config.clockOffset
	))
}

fun stopByJs() {
	stop()
}

fun getStatusByJs() : VisitLocationStatus {
	return getStatus()
}

/**
 * Keeps the report interval within 15 to 1800 inclusive; values inside the range pass unchanged.
 */
fun normalizeReportSeconds(value : Int) : Int {
	if (value < 15) return 15
	if (value > 1800) return 1800
	return value
}
