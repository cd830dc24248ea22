/*
 * Tracks one timed session on the monotonic elapsedRealtime clock: accumulatedMs holds finished
 * stretches, and activeSinceElapsed marks the running one. pause folds the running stretch into
 * the total, and resume restarts it unless the guard is open. toJson snapshots the session,
 * turning clock-relative values into totals and remaining durations plus a wall-clock save time.
 * fromJson rebuilds the session from that snapshot, paused and with the guard closed, if it is at
 * most 30 minutes old.
 */
package kr.co.rallelix.app.accessibility

import android.os.SystemClock
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

data class SessionState(
    val sessionUuid: String,
    val siteKey: String,
    val packageName: String,
    val startedAt: String,
    var accumulatedMs: Long,
    var activeSinceElapsed: Long?,
    var limitSeconds: Int,
    var continueCount: Int,
    var nextGuardSeconds: Int,
    var guardOpen: Boolean,
    var interventionBlockedUntilElapsed: Long = 0,
) {
    fun durationMs(nowElapsed: Long = SystemClock.elapsedRealtime()): Long {
        // A negative gap counts as zero; for example, accumulated 5000, active since 1000 and now
        // 4000 give 8000.
        val activeMs = activeSinceElapsed?.let { (nowElapsed - it).coerceAtLeast(0) } ?: 0
        return accumulatedMs + activeMs
    }

    fun durationSeconds(nowElapsed: Long = SystemClock.elapsedRealtime()): Int {
        return (durationMs(nowElapsed) / 1000L).toInt().coerceAtLeast(0)
    }

    fun pause(nowElapsed: Long = SystemClock.elapsedRealtime()) {
        val activeSince = activeSinceElapsed
        if (activeSince != null) accumulatedMs += (nowElapsed - activeSince).coerceAtLeast(0)
        activeSinceElapsed = null
    }

    fun resume(nowElapsed: Long = SystemClock.elapsedRealtime()) {
        // Does nothing while already running, so repeated calls don't reset the stretch, and an
        // open guard keeps the timer stopped.
        if (activeSinceElapsed == null && !guardOpen) {
            activeSinceElapsed = nowElapsed
        }
    }

    fun toJson(): String =
        JSONObject().apply {
            put("session_uuid", sessionUuid)
            put("site_key", siteKey)
            put("package_name", packageName)
            put("started_at", startedAt)
            // Saves the total including the running stretch, because elapsedRealtime values reset
            // on reboot.
            put("accumulated_ms", durationMs())
            put("limit_seconds", limitSeconds)
            put("continue_count", continueCount)
            put("next_guard_seconds", nextGuardSeconds)
            put("guard_open", guardOpen)
            // Saved as time remaining, which fromJson rebases onto the current clock.
            put("intervention_block_remaining_ms", (interventionBlockedUntilElapsed - SystemClock.elapsedRealtime()).coerceAtLeast(0))
            put("saved_elapsed", SystemClock.elapsedRealtime())
            put("saved_at_millis", System.currentTimeMillis())
        }.toString()

    companion object {
        private const val MAX_RESTORE_AGE_MS = 30 * 60 * 1000L

        fun create(
            siteKey: String,
            packageName: String,
            limitSeconds: Int,
        ): SessionState =
            SessionState(
                sessionUuid = UUID.randomUUID().toString(),
                siteKey = siteKey,
                packageName = packageName,
                startedAt = Instant.now().toString(),
                accumulatedMs = 0,
                activeSinceElapsed = SystemClock.elapsedRealtime(),
                limitSeconds = limitSeconds,
                continueCount = 0,
                nextGuardSeconds = limitSeconds,
                guardOpen = false,
            )

        fun fromJson(raw: String?): SessionState? {
            if (raw.isNullOrBlank()) return null
            return try {
                val json = JSONObject(raw)
                val savedMillis = json.optLong("saved_at_millis", 0L)
                val age = System.currentTimeMillis() - savedMillis
                // Rejects missing, future-dated or stale snapshots; for example, saved 31 minutes
                // ago gives an age of 1,860,000 ms, above 1,800,000, so the result is null.
                if (savedMillis <= 0L || age !in 0L..MAX_RESTORE_AGE_MS) return null
                // The limit defaults to 60 and is clamped to at least 10, and nextGuardSeconds is
                // kept at or above it. A missing required string or bad JSON returns null through
                // the catch.
                val limit = json.optInt("limit_seconds", 60).coerceAtLeast(10)
                SessionState(
                    sessionUuid = json.getString("session_uuid"),
                    siteKey = json.getString("site_key"),
                    packageName = json.getString("package_name"),
                    startedAt = json.getString("started_at"),
                    accumulatedMs = json.optLong("accumulated_ms", 0).coerceAtLeast(0),
                    activeSinceElapsed = null,
                    limitSeconds = limit,
                    continueCount = json.optInt("continue_count", 0).coerceAtLeast(0),
                    nextGuardSeconds = json.optInt("next_guard_seconds", limit).coerceAtLeast(limit),
                    guardOpen = false,
                    interventionBlockedUntilElapsed = SystemClock.elapsedRealtime() + json.optLong("intervention_block_remaining_ms", 0L).coerceAtLeast(0L),
                )
            } catch (_: Exception) {
                null
            }
        }
    }
}
