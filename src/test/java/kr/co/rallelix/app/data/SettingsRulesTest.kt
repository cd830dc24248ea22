/*
 * Builds RemoteSettings from JSON text and a SessionState by hand, then asserts how settings clamp
 * and merge, when schedules count as active, which start comes next, which context a schedule name
 * gives, and how a session counts, saves and restores its watched time. The helpers at, schedule
 * and withSchedules build fixed Seoul times and schedule JSON, so each case reads as a weekday and
 * a clock time. The session tests use SystemClock.elapsedRealtime and the wall clock to check that
 * restored timing is measured from the moment of restore.
 */
package kr.co.rallelix.app.data

import android.os.SystemClock
import java.time.ZoneId
import java.time.ZonedDateTime
import kr.co.rallelix.app.accessibility.SessionState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The pure rules the timer and the overlay rest on: remote settings and the watched-time session. */
@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    /**
     * A fixed zone keeps weekday and clock comparisons independent of the machine's default zone.
     */
    private val seoul = ZoneId.of("Asia/Seoul")

    /** 2024-05-06 is a Monday (ISO 1). */
    private fun at(day: Int, hour: Int, minute: Int = 0) = ZonedDateTime.of(2024, 5, day, hour, minute, 0, 0, seoul)

    /**
     * Weekdays are ISO numbers, with 1 for Monday as every case here uses, joined into a JSON
     * array. is_enabled defaults to true, so most cases only name their days.
     */
    private fun schedule(name: String, start: String, end: String, vararg days: Int, enabled: Boolean = true) =
        """{"name":"$name","start_time":"$start","end_time":"$end","weekdays":[${days.joinToString(",")}],"is_enabled":$enabled}"""

    /**
     * Wraps the given schedule objects in a top-level schedules array and parses it, so each test
     * gets default timer and site settings plus its schedules.
     */
    private fun withSchedules(vararg items: String) = RemoteSettings.fromJson("""{"schedules":[${items.joinToString(",")}]}""")

    @Test
    fun fromJsonClampsValuesMergesDefaultSitesAndFallsBackOnBadJson() {
        // The sites cover one case each: a disabled known site with an oversized custom limit, an
        // unknown key whose limit is a string, a blank key, and a null custom limit.
        val s = RemoteSettings.fromJson(
            """{"timer":{"limit_seconds":5,"overlay_timeout_seconds":999,"continue_seconds":1,"max_continues":50,
               "intervention_mode":"bogus"},"config_version":7,
               "sites":[{"site_key":"tiktok","is_enabled":false,"custom_limit_seconds":9000},
                        {"site_key":"custom_x","custom_limit_seconds":"90"},{"site_key":""},
                        {"site_key":"naver_clip","custom_limit_seconds":null}]}""",
        )
        // Each timer field starts outside its range, and the expected list traces the clamp: limit
        // 5 rises to 10, overlay timeout 999 falls to 120, continue 1 rises to 10, and max
        // continues 50 falls to 20.
        assertEquals(listOf(10, 120, 10, 20), s.timer.run { listOf(limitSeconds, overlayTimeoutSeconds, continueSeconds, maxContinues) })
        assertEquals("choice", s.timer.interventionMode)
        assertEquals(7, s.configVersion)
        // Remote sites first, then every default site not configured remotely; blank keys dropped.
        assertEquals(
            listOf("tiktok", "custom_x", "naver_clip", "youtube_shorts", "instagram_reels", "kakao_shortform", "nate_shortform"),
            s.sites.map { it.siteKey },
        )
        // The custom limit 9000 comes back as 7200, so per-site limits have their own ceiling,
        // apart from the global limit.
        assertEquals(7200, s.limitFor("tiktok"))
        // A limit given as the JSON string "90" is still read as the number 90.
        assertEquals(90, s.limitFor("custom_x"))
        assertEquals(10, s.limitFor("naver_clip")) // null custom limit -> global (clamped) limit
        // An unconfigured key also gets the global limit, yet isSiteEnabled below reports it
        // disabled.
        assertEquals(10, s.limitFor("unknown_site"))
        assertFalse(s.isSiteEnabled("tiktok"))
        assertTrue(s.isSiteEnabled("youtube_shorts"))
        assertFalse(s.isSiteEnabled("unknown_site"))

        // Any parse failure gives the full defaults, never a partly read config.
        assertEquals(RemoteSettings(), RemoteSettings.fromJson("""{"timer":{"limit_seconds":300},"sites":["""))
        // A null input is treated like unparseable text.
        assertEquals(RemoteSettings(), RemoteSettings.fromJson(null))
        // An empty sites array is not taken literally: every default site is still supplied.
        assertEquals(RemoteSettings.defaultSites(), RemoteSettings.fromJson("""{"sites":[]}""").sites)
        // A well-formed timer with only limit_seconds keeps 300, so a partial but valid config is
        // read, unlike the truncated text above.
        assertEquals(300, RemoteSettings.fromJson("""{"timer":{"limit_seconds":300}}""").timer.limitSeconds)
    }

    @Test
    fun scheduleWindowsAreHalfOpenAndOvernightBelongsToThePreviousDay() {
        assertTrue("no schedule -> always", RemoteSettings().isScheduleActive(at(6, 3)))
        assertTrue("disabled only -> always", withSchedules(schedule("x", "09:00", "10:00", 1, enabled = false)).isScheduleActive(at(6, 3)))

        // The window includes its start minute and excludes its end minute: 8:59 and 18:00 are
        // outside it, and 9:00 and 17:59 are inside.
        val day = withSchedules(schedule("study", "09:00", "18:00", 1)) // Monday
        assertFalse(day.isScheduleActive(at(6, 8, 59)))
        assertTrue(day.isScheduleActive(at(6, 9)))
        assertTrue(day.isScheduleActive(at(6, 17, 59)))
        assertFalse(day.isScheduleActive(at(6, 18)))
        assertFalse(day.isScheduleActive(at(7, 10))) // Tuesday
        val allDay = withSchedules(schedule("all", "00:00", "00:00", 1)) // equal ends: the whole weekday
        // With equal ends, the window runs from Monday 00:00 up to, but not including, Tuesday
        // 00:00.
        assertTrue(allDay.isScheduleActive(at(6, 23, 59)))
        assertFalse(allDay.isScheduleActive(at(7, 0)))

        // A start later than its end crosses midnight, and the window belongs to the weekday it
        // starts on. Monday 23:00 and Tuesday 05:59 count, but Monday 05:00 and Tuesday 23:00 do
        // not.
        val night = withSchedules(schedule("night", "22:00", "06:00", 1)) // Monday night
        assertTrue(night.isScheduleActive(at(6, 23)))
        assertTrue(night.isScheduleActive(at(7, 5, 59))) // Tuesday early morning: Monday's schedule
        assertFalse(night.isScheduleActive(at(7, 6)))
        assertFalse(night.isScheduleActive(at(6, 5))) // Monday early morning belongs to Sunday
        assertFalse(night.isScheduleActive(at(7, 23)))
    }

    @Test
    fun nextScheduleStartAndItsDescription() {
        // With no schedules there is no next start, and the result is null.
        assertNull(RemoteSettings().nextScheduleStart(at(6, 12)))
        // Schedule a starts Monday at 21:30 and b starts Wednesday at 07:00; the cases walk
        // forward from Monday noon past a's start.
        val s = withSchedules(schedule("a", "21:30", "23:00", 1), schedule("b", "07:00", "08:00", 3))
        assertEquals(at(6, 21, 30), s.nextScheduleStart(at(6, 12)))
        // A start later the same day is described with the word for today, with hours and minutes.
        // A start on another day is named by its weekday, and zero minutes are left out.
        assertEquals("오늘 21시 30분부터 시작", s.nextScheduleStartDescription(at(6, 12)))
        assertEquals(at(8, 7), s.nextScheduleStart(at(6, 21, 30))) // a start equal to now is not next
        // At Monday 22:00, a's start has already passed, so b on Wednesday at 7:00 is next.
        assertEquals("수요일 7시부터 시작", s.nextScheduleStartDescription(at(6, 22)))
        // Only Monday: after Monday's start the next one is a week later, named by weekday.
        val weekly = withSchedules(schedule("a", "09:00", "10:00", 1))
        // At Monday 9:01, the only start left is the next Monday, seven days on (day 13).
        assertEquals(at(13, 9), weekly.nextScheduleStart(at(6, 9, 1)))
        // A start a week away shares today's weekday but is still named by that weekday, not as
        // today.
        assertEquals("월요일 9시부터 시작", weekly.nextScheduleStartDescription(at(6, 9, 1)))
    }

    @Test
    fun contextTypeFromTheActiveScheduleName() {
        // Monday 10:00 falls inside every 09:00–11:00 Monday schedule below, but outside the
        // 11:00–12:00 one.
        val now = at(6, 10)
        assertEquals("normal", RemoteSettings().contextType(now))
        // An upper-case SLEEP still gives bedtime, even though the name also contains Free.
        assertEquals("bedtime", withSchedules(schedule("Free SLEEP", "09:00", "11:00", 1)).contextType(now))
        assertEquals("bedtime", withSchedules(schedule("취침", "09:00", "11:00", 1)).contextType(now))
        assertEquals("free_time", withSchedules(schedule("자유 시간", "09:00", "11:00", 1)).contextType(now))
        assertEquals("protected", withSchedules(schedule("공부", "09:00", "11:00", 1)).contextType(now))
        // A matching name does not count when its schedule is not active, so the context comes
        // only from active schedules.
        assertEquals("normal", withSchedules(schedule("bed", "11:00", "12:00", 1)).contextType(now))
        // The first matching schedule decides; a non-matching earlier one is skipped.
        assertEquals(
            "free_time",
            withSchedules(schedule("bed", "09:00", "11:00", 2), schedule("break", "09:00", "11:00", 1)).contextType(now),
        )
    }

    /**
     * The positional values after activeSince are read back below as limit 60 seconds, continue
     * count 2 and next guard 90 seconds. A null activeSince means the session starts paused.
     */
    private fun session(activeSince: Long?, accumulated: Long = 0, guardOpen: Boolean = false, blockedUntil: Long = 0) =
        SessionState("s-1", "youtube_shorts", "com.example.video", "2024-05-06T00:00:00Z", accumulated, activeSince,
            60, 2, 90, guardOpen, blockedUntil)

    @Test
    fun sessionPauseAndResumeCountOnlyActiveTime() {
        // The session runs from 1000 ms with nothing banked, so at 4000 ms its duration is 3000.
        val s = session(activeSince = 1_000)
        assertEquals(3_000, s.durationMs(4_000))
        s.pause(4_000)
        s.pause(9_000) // already paused: adds nothing
        assertEquals(3_000, s.durationMs(9_000))
        // Resuming at 10000 and reading at 12500 adds 2500 to the 3000 banked, giving 5500 ms,
        // which durationSeconds floors to 5.
        s.resume(10_000)
        s.resume(12_000) // already running: keeps its start
        assertEquals(5_500, s.durationMs(12_500))
        assertEquals(5, s.durationSeconds(12_500))
        assertEquals(3_000, s.durationMs(500)) // an earlier clock never subtracts
        // Pausing at 11000 banks 3000 plus the stretch from 10000 to 11000, which makes 4000.
        s.pause(11_000)
        assertEquals(4_000, s.accumulatedMs)

        val guarded = session(activeSince = null, accumulated = 2_000, guardOpen = true)
        guarded.resume(5_000) // an open guard keeps the timer stopped
        // Even much later, the duration stays at the banked 2000 ms, because the resume was
        // ignored.
        assertEquals(2_000, guarded.durationMs(50_000))
    }

    @Test
    fun sessionJsonRoundTripAndRestoreRules() {
        // Elapsed-clock values only mean something within one boot, so the saved session is built
        // relative to the current elapsed time.
        val now = SystemClock.elapsedRealtime()
        // The session is saved 7000 ms into a running stretch, with 3000 already banked, and is
        // blocked for 20 more seconds.
        val saved = session(activeSince = now - 7_000, accumulated = 3_000, guardOpen = true, blockedUntil = now + 20_000).toJson()
        val restored = SessionState.fromJson(saved)!!
        // Restoring folds the running stretch into accumulatedMs (3000 + 7000) and leaves the
        // session paused, so time between save and restore is not counted.
        assertEquals(10_000, restored.accumulatedMs)
        assertNull(restored.activeSinceElapsed)
        // The block is restored as the time remaining, re-based on the elapsed clock at restore.
        // The exact 20000 holds only if that clock does not move between save and restore.
        assertEquals(20_000, restored.interventionBlockedUntilElapsed - SystemClock.elapsedRealtime())
        assertEquals(listOf("s-1", "youtube_shorts", "com.example.video"), listOf(restored.sessionUuid, restored.siteKey, restored.packageName))
        assertEquals(listOf(60, 2, 90), listOf(restored.limitSeconds, restored.continueCount, restored.nextGuardSeconds))
        // guardOpen is not carried over, so a restored session starts with its guard closed.
        assertFalse(restored.guardOpen)

        // Parses a copy of the saved JSON after one edit, so each restore rule is tested on its
        // own.
        fun edited(edit: JSONObject.() -> Unit) = SessionState.fromJson(JSONObject(saved).apply(edit).toString())
        val wall = System.currentTimeMillis()
        // The age limit lies between 29 and 31 minutes. A save dated in the future, or one with no
        // save time, is refused as well.
        assertNull(edited { put("saved_at_millis", wall - 31 * 60_000L) })
        assertTrue(edited { put("saved_at_millis", wall - 29 * 60_000L) } != null)
        assertNull(edited { put("saved_at_millis", wall + 60_000L) })
        assertNull(edited { remove("saved_at_millis") })
        // A missing site_key, or text that is not JSON, gives null rather than a partial session.
        assertNull(edited { remove("site_key") })
        assertNull(SessionState.fromJson("{broken"))
        // Values below 10 seconds are raised to 10 on restore, for both the session limit and the
        // next guard.
        val floored = edited { put("limit_seconds", 5); put("next_guard_seconds", 3) }!!
        assertEquals(10, floored.limitSeconds)
        assertEquals(10, floored.nextGuardSeconds)
    }
}
