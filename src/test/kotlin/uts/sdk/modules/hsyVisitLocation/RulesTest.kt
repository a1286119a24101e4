/*
 * Checks the pure rules under the location jobs on a Robolectric runtime: the WGS-84 to GCJ-02
 * shift, the daily report window, the session window, and the offline queue kept as a JSON array
 * under QUEUE_STORAGE_KEY in private shared preferences. Each test builds a Host first. The queue
 * tests then seed or read the stored string directly through prefs(), store() and stored(), so
 * their assertions see exactly what readPendingLocationsByJs rewrites and what
 * acknowledgeLocationsByJs removes.
 */
package uts.sdk.modules.hsyVisitLocation

import android.content.Context
import io.dcloud.uts._uA
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystem
import java.util.Calendar
import java.util.TimeZone

/** The rules the jobs rest on: GCJ-02, the windows and the offline queue (readPendingLocations and acknowledgeLocations). */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
	/**
	 * A getter rather than a stored value, so each use reads Robolectric's current shadow clock,
	 * the same one the code under test reads through System.currentTimeMillis.
	 */
	private val now get() = ShadowSystem.currentTimeMillis()

	@Test
	fun wgs84ToGcj02ShiftsPointsInChinaOnly() {
		// Beijing lies inside China, so it moves about 0.006243506 degrees east and 0.001403397
		// north; Paris lies outside and comes back unchanged.
		val beijing = wgs84ToGcj02(116.397, 39.909)
		assertEquals(116.403243506, beijing[0].toDouble(), 1e-6)
		assertEquals(39.910403397, beijing[1].toDouble(), 1e-6)
		val paris = wgs84ToGcj02(2.35, 48.85)
		assertEquals(listOf(2.35, 48.85), paris.map { it.toDouble() })
	}

	/** The clock offset that puts Shanghai's time at hour:00 today. */
	private fun at(hour: Int): Long {
		val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"))
		calendar.timeInMillis = now
		calendar.set(Calendar.HOUR_OF_DAY, hour)
		calendar.set(Calendar.MINUTE, 0)
		// Only hour and minute are set, so the seconds and milliseconds of now remain and at(12)
		// means 12:00:ss.sss in Shanghai; the offset is negative when that hour has already passed
		// today.
		return calendar.timeInMillis - now
	}

	@Test
	fun reportWindowPlainPastMidnightAndEqual() {
		Host()
		// The third argument is the clock offset; noon is inside 08:00 to 18:00 and before a 13:00
		// start, and noon plus the remaining seconds counts as outside a 12:00 end.
		assertTrue(inReportWindow("08:00", "18:00", at(12)))
		assertFalse(inReportWindow("13:00", "18:00", at(12)))
		assertFalse(inReportWindow("08:00", "12:00", at(12)))
		// A start later than the end wraps past midnight: 23:00 and 05:00 fall inside 22:00 to
		// 06:00, and noon does not.
		assertTrue(inReportWindow("22:00", "06:00", at(23)))
		assertTrue(inReportWindow("22:00", "06:00", at(5)))
		assertFalse(inReportWindow("22:00", "06:00", at(12)))
		// Equal start and end count as the whole day, even at 03:00; ServiceJobsTest relies on
		// this with 00:00 to 00:00.
		assertTrue(inReportWindow("10:00", "10:00", at(3)))
	}

	@Test
	fun sessionWindow() {
		Host()
		// A start of 0 is rejected even though now is before the end; an offset of 1500 moves now
		// into now+1000 to now+2000.
		assertTrue(inSessionWindow(now - 1000, now + 1000, 0))
		assertFalse(inSessionWindow(0, now + 1000, 0))
		assertFalse(inSessionWindow(now + 1000, now + 2000, 0))
		assertTrue(inSessionWindow(now + 1000, now + 2000, 1500))
		assertFalse(inSessionWindow(now - 2000, now - 1000, 0))
	}

	/**
	 * Every point belongs to session 7 and visit 3 near Beijing, so only the id and collectedTime
	 * differ between points.
	 */
	private fun point(id: String, collectedTime: Long = now) =
		VisitLocation(7, 3, 116.4, 39.9, 5, 0, 0, 0, 60, collectedTime, "gcj02", id, "android")

	private fun prefs() = io.dcloud.uts.UTSAndroid.getAppContext()!!.getSharedPreferences(QUEUE_STORAGE_NAME, Context.MODE_PRIVATE)

	/**
	 * The whole queue is overwritten and committed synchronously, so it is in storage before the
	 * call under test reads it.
	 */
	private fun store(vararg points: VisitLocation) =
		prefs().edit().putString(QUEUE_STORAGE_KEY, JSONArray(points.map { locationToJson(it) }).toString()).commit()

	private fun stored() = prefs().getString(QUEUE_STORAGE_KEY, null)

	@Test
	fun readDropsExpiredPointsAndPointsWithoutIdAndRewritesTheStore() {
		Host()
		// A point 8 days old (691,200,000 ms) and a point with an empty id are both dropped, and
		// the read writes the one survivor back.
		store(point("old", now - 8L * 24 * 3600 * 1000), point(""), point("fresh"))
		assertEquals(listOf("fresh"), readPendingLocationsByJs().map { it.clientPointId })
		assertEquals(1, JSONArray(stored()).length())
	}

	@Test
	fun readKeepsTheNewestTenThousand() {
		Host()
		// All 10,001 points share one collectedTime; the read keeps 10,000 and drops p0, the first
		// in the stored array, so array order decides which point goes.
		store(*Array(10001) { point("p$it") })
		val pending = readPendingLocationsByJs()
		assertEquals(10000, pending.size)
		assertEquals("p1", pending[0].clientPointId)
	}

	@Test
	fun anUnparsableStoreIsCleared() {
		Host()
		// "{oops" does not parse, so the read returns nothing and resets the stored value to "[]".
		prefs().edit().putString(QUEUE_STORAGE_KEY, "{oops").commit()
		assertEquals(0, readPendingLocationsByJs().size)
		assertEquals("[]", stored())
	}

	@Test
	fun enqueueSkipsAKnownClientPointId() {
		Host()
		enqueueLocation(point("a"))
		enqueueLocation(point("a"))
		assertEquals(1, readPendingLocationsByJs().size)
	}

	@Test
	fun acknowledgeRemovesTheGivenIdsAndAnEmptyListTouchesNothing() {
		Host()
		// c is expired. Acknowledging an empty list leaves the stored string unchanged, c
		// included, while acknowledging "a" leaves only b in the next read.
		store(point("a"), point("b"), point("c", now - 8L * 24 * 3600 * 1000))
		val before = stored()
		acknowledgeLocationsByJs(_uA())
		assertEquals(before, stored())
		acknowledgeLocationsByJs(_uA("a"))
		assertEquals(listOf("b"), readPendingLocationsByJs().map { it.clientPointId })
	}
}
