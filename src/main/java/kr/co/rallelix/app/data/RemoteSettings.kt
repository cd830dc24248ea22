/*
 * Holds the remotely supplied timer, schedule and site settings and answers questions about them
 * at a given moment. fromJson clamps the timer values, drops malformed schedule and site entries,
 * and returns defaults on any parse failure, so callers always get a usable object. The schedule
 * queries share scheduleMatches and parseTime, which read HH:mm times in the configured zone. Site
 * lookups fall back to the global timer limit when a site sets no limit of its own.
 */
package kr.co.rallelix.app.data

import java.time.DayOfWeek
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

import org.json.JSONObject

data class RemoteSettings(
    val timer: TimerSettings = TimerSettings(),
    val timezone: String = "Asia/Seoul",
    val configVersion: Int = 0,
    val schedules: List<ScheduleSetting> = emptyList(),
    val sites: List<SiteSetting> = defaultSites()
) {
    /**
     * If the remote list repeats a siteKey, the first entry wins for every lookup here.
     */
    fun site(siteKey: String): SiteSetting? = sites.find { it.siteKey == siteKey }

    /**
     * A site's own limit wins; an unknown site or a null custom limit uses the global one, e.g.
     * customLimitSeconds 300 gives 300, null gives timer.limitSeconds.
     */
    fun limitFor(siteKey: String): Int = site(siteKey)?.customLimitSeconds ?: timer.limitSeconds

    /**
     * An unknown siteKey gives null, and null == true is false, so unlisted sites count as
     * disabled.
     */
    fun isSiteEnabled(siteKey: String): Boolean = site(siteKey)?.enabled == true

    fun isScheduleActive(now: ZonedDateTime = nowInZone()): Boolean {
        // Disabled schedules and schedules with no weekdays are ignored, so having none left means
        // no restriction at all.
        val activeSchedules = schedules.filter { it.enabled && it.weekdays.isNotEmpty() }
        if (activeSchedules.isEmpty()) return true
        return activeSchedules.any { scheduleMatches(it, now) }
    }

    fun nextScheduleStart(now: ZonedDateTime = nowInZone()): ZonedDateTime? {
        val activeSchedules = schedules.filter { it.enabled && it.weekdays.isNotEmpty() }
        if (activeSchedules.isEmpty()) return null

        var best: ZonedDateTime? = null
        // Offsets 0 through 7 cover eight dates, so a schedule whose start time has already passed
        // today is still found on the same weekday next week.
        for (offset in 0..7) {
            val day = now.toLocalDate().plusDays(offset.toLong())
            val isoDay = day.dayOfWeek.value
            for (schedule in activeSchedules) {
                if (isoDay !in schedule.weekdays) continue
                val start = parseTime(schedule.startTime) ?: continue
                val candidate = ZonedDateTime.of(day, start, now.zone)
                // Only starts strictly after now count, so a start exactly at now is skipped; the
                // earliest remaining candidate is kept.
                if (candidate.isAfter(now) && (best == null || candidate.isBefore(best))) {
                    best = candidate
                }
            }
        }
        return best
    }

    /**
     * The day part is a "today" label when the start falls on now's date, else the weekday name;
     * minutes are dropped when zero, so 21:00 prints only the hour and 21:05 prints hour and
     * minute.
     */
    fun nextScheduleStartDescription(now: ZonedDateTime = nowInZone()): String? {
        val next = nextScheduleStart(now) ?: return null
        val day = when {
            next.toLocalDate() == now.toLocalDate() -> "오늘"
            else -> when (next.dayOfWeek) {
                DayOfWeek.MONDAY -> "월요일"
                DayOfWeek.TUESDAY -> "화요일"
                DayOfWeek.WEDNESDAY -> "수요일"
                DayOfWeek.THURSDAY -> "목요일"
                DayOfWeek.FRIDAY -> "금요일"
                DayOfWeek.SATURDAY -> "토요일"
                DayOfWeek.SUNDAY -> "일요일"
            }
        }
        val minute = next.minute
        val time = if (minute == 0) {
            "${next.hour}시"
        } else {
            "${next.hour}시 ${minute}분"
        }
        return "$day ${time}부터 시작"
    }

    fun contextType(now: ZonedDateTime = nowInZone()): String {
        // Takes the first enabled schedule in list order that matches now. The keywords are
        // checked in order, so a name holding both a bedtime word and a break word is classed as
        // bedtime.
        val active = schedules.find { it.enabled && scheduleMatches(it, now) } ?: return "normal"
        val name = active.name.lowercase()
        return when {
            listOf("취침", "수면", "밤", "bed", "sleep").any { name.contains(it) } -> "bedtime"
            listOf("휴식", "자유", "free", "break").any { name.contains(it) } -> "free_time"
            else -> "protected"
        }
    }

    private fun nowInZone(): ZonedDateTime {
        // ZoneId.of throws for an unknown zone id, which falls back to Asia/Seoul.
        return try {
            ZonedDateTime.now(ZoneId.of(timezone))
        } catch (_: Exception) {
            ZonedDateTime.now(ZoneId.of("Asia/Seoul"))
        }
    }

    companion object {
        fun fromJson(raw: String?): RemoteSettings {
            // Null or blank input yields the all-default settings without parsing.
            if (raw.isNullOrBlank()) return RemoteSettings()
            return try {
                val root = JSONObject(raw)
                val timerJson = root.optJSONObject("timer") ?: JSONObject()
                // Out-of-range values are clamped rather than rejected, e.g. 5 becomes 10 and 9000
                // becomes 7200.
                val limitSeconds = timerJson.optInt("limit_seconds", 60).coerceIn(10, 7200)
                val overlayTimeout = timerJson.optInt("overlay_timeout_seconds", 10).coerceIn(3, 120)
                val continueSeconds = timerJson.optInt("continue_seconds", 60).coerceIn(10, 3600)
                val maxContinues = timerJson.optInt("max_continues", 3).coerceIn(0, 20)
                // Any mode outside the four known names falls back to "choice".
                val interventionMode = timerJson.optString("intervention_mode", "choice").takeIf {
                    it in setOf("notice", "choice", "auto_exit", "strict")
                } ?: "choice"
                val exitUrl = timerJson.optString("exit_url", "https://www.service.example/mvp2/")

                val schedules = mutableListOf<ScheduleSetting>()
                val scheduleArray = root.optJSONArray("schedules")
                if (scheduleArray != null) {
                    for (index in 0 until scheduleArray.length()) {
                        val item = scheduleArray.optJSONObject(index) ?: continue
                        val weekdays = mutableSetOf<Int>()
                        val weekdayArray = item.optJSONArray("weekdays")
                        if (weekdayArray != null) {
                            for (weekIndex in 0 until weekdayArray.length()) {
                                // Entries that are not integers read as 0, and anything outside
                                // 1..7 is dropped; the set removes duplicates.
                                val day = weekdayArray.optInt(weekIndex, 0)
                                if (day in 1..7) weekdays.add(day)
                            }
                        }
                        // is_enabled defaults to false, so a schedule stays inactive unless the
                        // payload enables it.
                        schedules.add(
                            ScheduleSetting(
                                name = item.optString("name", "적용 시간대"),
                                startTime = normalizeTime(item.optString("start_time", "09:00"), "09:00"),
                                endTime = normalizeTime(item.optString("end_time", "18:00"), "18:00"),
                                weekdays = weekdays,
                                enabled = item.optBoolean("is_enabled", false)
                            )
                        )
                    }
                }

                val sites = mutableListOf<SiteSetting>()
                val siteArray = root.optJSONArray("sites")
                if (siteArray != null) {
                    for (index in 0 until siteArray.length()) {
                        val item = siteArray.optJSONObject(index) ?: continue
                        // Entries without a site_key are skipped, since lookups go by key.
                        val siteKey = item.optString("site_key", "")
                        if (siteKey.isBlank()) continue
                        // custom_limit_seconds may be JSON null, blank, or a number or numeric
                        // string; the first two and non-integers give null (use the global limit),
                        // and numbers are clamped to the same 10..7200 range.
                        sites.add(
                            SiteSetting(
                                siteKey = siteKey,
                                displayName = item.optString("display_name", siteKey),
                                enabled = item.optBoolean("is_enabled", true),
                                customLimitSeconds = item.opt("custom_limit_seconds")?.let { value ->
                                    if (value == JSONObject.NULL || value.toString().isBlank()) null
                                    else value.toString().toIntOrNull()?.coerceIn(10, 7200)
                                },
                                allowContinue = item.optBoolean("allow_continue", true)
                            )
                        )
                    }
                }

                // Default sites not configured remotely are appended after the remote ones.
                val mergedSites = sites + defaultSites().filterNot { fallback ->
                    sites.any { it.siteKey == fallback.siteKey }
                }

                // timezone is stored unvalidated here; nowInZone handles an unknown id.
                RemoteSettings(
                    timer = TimerSettings(
                        limitSeconds = limitSeconds,
                        overlayTimeoutSeconds = overlayTimeout,
                        continueSeconds = continueSeconds,
                        maxContinues = maxContinues,
                        interventionMode = interventionMode,
                        exitUrl = exitUrl
                    ),
                    timezone = root.optString("timezone", "Asia/Seoul"),
                    configVersion = root.optInt("config_version", 0),
                    schedules = schedules,
                    sites = mergedSites.ifEmpty { defaultSites() }
                )
            } catch (_: Exception) {
                // Any exception discards everything parsed so far and returns defaults.
                RemoteSettings()
            }
        }

        /**
         * Builds a new list on each call; every default site is enabled, allows continuing and has
         * no custom limit.
         */
        fun defaultSites(): List<SiteSetting> = listOf(
            SiteSetting("youtube_shorts", "유튜브 쇼츠", true, null, true),
            SiteSetting("instagram_reels", "인스타그램 릴스", true, null, true),
            SiteSetting("tiktok", "틱톡", true, null, true),
            SiteSetting("naver_clip", "네이버 클립", true, null, true),
            SiteSetting("kakao_shortform", "카카오·다음 숏폼", true, null, true),
            SiteSetting("nate_shortform", "네이트 숏폼", true, null, true)
        )

        /**
         * The regex is anchored only at the start, so "09:30:00" is accepted; "7:30" becomes
         * "07:30", while "9:5" and "24:00" give the fallback.
         */
        private fun normalizeTime(value: String, fallback: String): String {
            val match = Regex("^(\\d{1,2}):(\\d{2})").find(value) ?: return fallback
            val hour = match.groupValues[1].toIntOrNull() ?: return fallback
            val minute = match.groupValues[2].toIntOrNull() ?: return fallback
            if (hour !in 0..23 || minute !in 0..59) return fallback
            return "%02d:%02d".format(hour, minute)
        }

        /**
         * All branches require a weekday match, so a schedule with an empty weekday set never
         * matches.
         */
        private fun scheduleMatches(schedule: ScheduleSetting, now: ZonedDateTime): Boolean {
            val start = parseTime(schedule.startTime) ?: return false
            val end = parseTime(schedule.endTime) ?: return false
            val current = now.toLocalTime()
            val today = now.dayOfWeek.toIsoDay()
            val yesterday = now.minusDays(1).dayOfWeek.toIsoDay()

            return when {
                // Equal start and end mean the schedule covers the whole of each listed day.
                start == end -> today in schedule.weekdays
                // The end time is exclusive: with 09:00–18:00, 18:00 itself is outside.
                start < end -> today in schedule.weekdays && current >= start && current < end
                // Overnight range: the part after midnight belongs to the previous day's schedule.
                else -> (today in schedule.weekdays && current >= start) ||
                    (yesterday in schedule.weekdays && current < end)
            }
        }

        private fun parseTime(value: String): LocalTime? {
            return try {
                // take(5) lets values with seconds parse; HH needs two hour digits, which
                // normalizeTime guarantees.
                LocalTime.parse(value.take(5), DateTimeFormatter.ofPattern("HH:mm"))
            } catch (_: DateTimeParseException) {
                null
            }
        }

        /**
         * ISO numbering, Monday 1 to Sunday 7, the same scale as the parsed weekdays.
         */
        private fun DayOfWeek.toIsoDay(): Int = value
    }
}
