package kr.co.rallelix.app.accessibility

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kr.co.rallelix.app.MainActivity
import kr.co.rallelix.app.RalleLixApp
import kr.co.rallelix.app.data.LastExit
import kr.co.rallelix.app.data.RemoteSettings
import kr.co.rallelix.app.util.AppLog
import kr.co.rallelix.app.worker.SyncScheduler
import org.json.JSONObject

/**
 * Watches the target apps and browsers, times short-form viewing per site and opens the
 * intervention card when a site's limit is reached.
 *
 * Threading: accessibility callbacks, the ticker, the overlay and the coroutine scope
 * (Dispatchers.Main.immediate) all run on the main thread, so the session state needs no lock.
 * State changes are made synchronously; only storage and event queueing suspend.
 *
 * The service only acts while the device is connected to an account: a disconnect ends the
 * running session ("device_disconnected"), and starting new sessions afterwards would only
 * produce events that no account receives.
 */
class RalleLixAccessibilityService : AccessibilityService() {
    internal val app: RalleLixApp by lazy { applicationContext as RalleLixApp }

    /**
     * Starts false so that a first connectedFlow value of true is a change. On start the stored
     * value is read before the collector runs (see [observeStore]), so the collector's first
     * value is a repeat and does not drop the session restored at that moment.
     */
    internal var connected: Boolean = false
    internal var session: SessionState? = null
    internal var settings: RemoteSettings = RemoteSettings()
    internal val overlay: InterventionOverlay = InterventionOverlay(this)

    private val mainHandler = Handler(Looper.getMainLooper())
    private val ticker = Runnable { onTick() }
    private var tickerScheduled = false

    private var scope: CoroutineScope? = null
    private var destroyed = false

    /** Confidence of the latest detection of the running session, reported with its events. */
    private var sessionConfidence = 0

    /**
     * Package of the latest detection of the running session; a site seen first in its app may
     * go on in a browser.
     */
    private var sessionPackage = ""

    /** Repeat count to store with the running session's exit; above 0 only after a quick return. */
    private var sessionRepeatCount = 0

    private var suppressedPackage: String? = null
    private var suppressedUntilElapsed = 0L

    /**
     * Public rather than protected so that a test can connect the service directly.
     */
    public override fun onServiceConnected() {
        super.onServiceConnected()
        destroyed = false
        scope?.cancel()
        val serviceScope = newScope()
        scope = serviceScope
        serviceScope.launch { observeStore(serviceScope) }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null || !connected) return
        val eventPackage = event.packageName?.toString()
        if (eventPackage.isNullOrBlank()) return
        try {
            if (!DetectionEngine.isTargetPackage(eventPackage)) {
                val activeWindowPackage =
                    runCatching { rootInActiveWindow?.packageName?.toString() }.getOrNull()
                onOtherPackageEvent(eventPackage, event.eventType, activeWindowPackage)
                return
            }
            val source = runCatching { event.source }.getOrNull()
            val activeRoot = runCatching { rootInActiveWindow }.getOrNull()
            // Copied because the event's text list belongs to a pooled object.
            val hints: List<CharSequence?> = runCatching { event.text.toList() }.getOrDefault(emptyList())
            onTargetEvent(eventPackage, activeRoot, source, hints)
        } catch (t: Throwable) {
            AppLog.w("접근성 이벤트 처리 실패", t)
        }
    }

    override fun onInterrupt() {
        // Nothing is spoken or fed back, so there is nothing to interrupt.
    }

    override fun onUnbind(intent: Intent?): Boolean {
        shutdown()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        shutdown()
        super.onDestroy()
    }

    /**
     * Handles one event of a target package. Split from [onAccessibilityEvent] so that a test can
     * hand in node trees directly.
     */
    internal fun onTargetEvent(
        eventPackage: String,
        activeRoot: AccessibilityNodeInfo?,
        source: AccessibilityNodeInfo?,
        hints: List<CharSequence?>,
    ) {
        if (!connected || isSuppressed(eventPackage)) return
        DetectionEngine.rememberBrowserAddressEvent(eventPackage, source, hints)
        val result = DetectionEngine.detect(eventPackage, listOf(activeRoot, source), hints)
        onDetection(result)
    }

    /**
     * Another app coming to the front pauses the timer. Events of this app's own package are
     * ignored unless MainActivity is visible, because the intervention card itself is a window of
     * this package. A window change that leaves a target app active (a volume panel, say) is not
     * a change of app.
     */
    internal fun onOtherPackageEvent(
        eventPackage: String,
        eventType: Int,
        activeWindowPackage: String?,
    ) {
        if (!connected) return
        if (eventPackage == packageName && !MainActivity.isForegroundVisible()) return
        if (eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        if (activeWindowPackage != null && DetectionEngine.isTargetPackage(activeWindowPackage)) return
        session?.let { pauseSession(it) }
    }

    /**
     * Ends the running session: the card hidden, the timer stopped, the end queued with
     * [action] as its final action and the exit stored for the quick-return check.
     *
     * The session is detached before the first suspension, so a second call, or an event
     * arriving meanwhile, cannot end or resume it again.
     *
     * @param leaveApp true when the user is to be taken out of the app (home action).
     */
    internal suspend fun finalizeSession(
        action: String,
        leaveApp: Boolean,
    ) {
        val ended = detachSession(action, leaveApp) ?: return
        recordSessionEnd(ended, clearSaved = true)
    }

    /**
     * The synchronous half of [finalizeSession]: after it returns, no session is running and a
     * new one may start at once.
     */
    private fun detachSession(
        action: String,
        leaveApp: Boolean,
    ): EndedSession? {
        val ended = session
        session = null
        stopTicker()
        overlay.hide()
        if (leaveApp) {
            ended?.let { forgetScreen(packageOf(it)) }
            goHome()
        }
        if (ended == null) return null

        ended.pause()
        ended.guardOpen = false
        val repeatCount = sessionRepeatCount
        sessionRepeatCount = 0
        return EndedSession(ended.siteKey, action, repeatCount, pendingEvent(ended, EVENT_SESSION_END, action))
    }

    /**
     * @param clearSaved false on a site change, where the new session's save replaces the stored
     *   one; clearing it afterwards would lose the new session.
     */
    private suspend fun recordSessionEnd(
        ended: EndedSession,
        clearSaved: Boolean,
    ) {
        if (clearSaved) {
            // First suspension point: the clear is queued before any later session's save.
            attempt("진행 중인 세션 정리 실패") { app.settingsStore.saveActiveSession(null) }
        }
        queueEvent(ended.event)
        attempt("종료 기록 저장 실패") {
            app.settingsStore.saveLastExit(ended.siteKey, ended.action, System.currentTimeMillis(), ended.repeatCount)
        }
    }

    /**
     * Brings the running session in line with [settings]: a disabled site or an ended schedule
     * ends it; a new limit moves its guard by the same amount, keeping time granted by continues.
     */
    internal suspend fun reconcileSettings() {
        val current = session ?: return
        if (!settings.isSiteEnabled(current.siteKey)) {
            finalizeAfterHide(ACTION_SITE_DISABLED)
            return
        }
        if (!settings.isScheduleActive()) {
            finalizeAfterHide(ACTION_SCHEDULE_ENDED)
            return
        }
        val limit = settings.limitFor(current.siteKey)
        if (limit == current.limitSeconds) return
        current.nextGuardSeconds = (current.nextGuardSeconds + (limit - current.limitSeconds)).coerceAtLeast(limit)
        current.limitSeconds = limit
        saveSession(current)
        maybeOpenIntervention(current)
    }

    /**
     * Reads the stored connection, settings and session before listening, in that order, so
     * that the first values the collectors deliver are repeats. A saved session is restored only
     * while connected; it comes back paused and resumes on its next detection.
     */
    private suspend fun observeStore(serviceScope: CoroutineScope) {
        val store = app.settingsStore
        val initiallyConnected = attempt("연결 상태 읽기 실패") { store.connectedFlow.first() } ?: false
        attempt("설정 읽기 실패") { store.settingsFlow.first() }?.let { settings = it }
        if (initiallyConnected && session == null) {
            val restored = attempt("세션 복원 실패") { SessionState.fromJson(store.activeSessionJson()) }
            if (restored != null) {
                session = restored
                sessionConfidence = 0
                sessionPackage = restored.packageName
                sessionRepeatCount = 0
            }
        }
        connected = initiallyConnected
        serviceScope.launch { store.settingsFlow.collect { onRemoteSettings(it) } }
        serviceScope.launch { store.connectedFlow.collect { onConnectionChanged(it) } }
    }

    private fun onDetection(result: DetectionResult?) {
        val current = session
        if (result == null || !settings.isSiteEnabled(result.siteKey)) {
            // The video left the screen, or what is shown is not limited.
            current?.let { pauseSession(it) }
            return
        }
        if (!settings.isScheduleActive()) {
            if (current != null) launchInScope { finalizeAfterHide(ACTION_SCHEDULE_ENDED) }
            return
        }
        when {
            current == null -> startSession(result)
            current.siteKey != result.siteKey -> {
                // One session at a time: the old site's session ends before the new one starts.
                // Launched before the start so the end is queued first.
                val ended = detachSession(ACTION_SITE_CHANGED, leaveApp = false)
                if (ended != null) launchInScope { recordSessionEnd(ended, clearSaved = false) }
                startSession(result)
            }
            else -> {
                sessionConfidence = result.confidence
                sessionPackage = result.sourcePackage
                resumeSession(current)
            }
        }
    }

    private fun startSession(result: DetectionResult) {
        val created = SessionState.create(result.siteKey, result.sourcePackage, settings.limitFor(result.siteKey))
        session = created
        sessionConfidence = result.confidence
        sessionPackage = result.sourcePackage
        sessionRepeatCount = 0
        ensureTicker()
        saveSession(created)
        recordEvent(created, EVENT_SESSION_START)
        launchInScope {
            val last = attempt("종료 기록 읽기 실패") { app.settingsStore.lastExit(created.siteKey) }
            if (last == null || session !== created || !isQuickReturn(last)) return@launchInScope
            // Back within continue_seconds of leaving this site: the guard is due at once.
            sessionRepeatCount = last.repeatCount + 1
            created.nextGuardSeconds = 0
            maybeOpenIntervention(created)
        }
    }

    private fun isQuickReturn(last: LastExit): Boolean {
        if (last.action !in LEAVING_ACTIONS) return false
        val age = System.currentTimeMillis() - last.atMillis
        return age in 0L..settings.timer.continueSeconds * 1_000L
    }

    private fun resumeSession(current: SessionState) {
        if (current.guardOpen) return
        current.resume()
        ensureTicker()
        maybeOpenIntervention(current)
    }

    private fun pauseSession(current: SessionState) {
        if (current.activeSinceElapsed == null) return
        current.pause()
        stopTicker()
        saveSession(current)
    }

    private fun onTick() {
        tickerScheduled = false
        val current = session ?: return
        if (current.activeSinceElapsed == null) return
        if (!settings.isScheduleActive()) {
            launchInScope { finalizeAfterHide(ACTION_SCHEDULE_ENDED) }
            return
        }
        maybeOpenIntervention(current)
        if (current.activeSinceElapsed != null) ensureTicker()
    }

    private fun ensureTicker() {
        // Not reposted on every event: frequent events would otherwise keep delaying the tick.
        if (tickerScheduled) return
        tickerScheduled = true
        mainHandler.postDelayed(ticker, TICK_INTERVAL_MS)
    }

    private fun stopTicker() {
        mainHandler.removeCallbacks(ticker)
        tickerScheduled = false
    }

    private fun maybeOpenIntervention(current: SessionState) {
        if (session !== current || current.guardOpen || current.activeSinceElapsed == null) return
        val now = SystemClock.elapsedRealtime()
        if (now < current.interventionBlockedUntilElapsed) return
        if (current.durationSeconds(now) < current.nextGuardSeconds) return
        openIntervention(current, now)
    }

    private fun openIntervention(
        current: SessionState,
        now: Long,
    ) {
        current.pause(now)
        current.guardOpen = true
        val timer = settings.timer
        val mode = timer.interventionMode
        val continuesLeft =
            settings.site(current.siteKey)?.allowContinue == true && current.continueCount < timer.maxContinues
        val shown =
            overlay.show(
                mode = mode,
                watchedSeconds = current.durationSeconds(now),
                timeoutSeconds = timer.overlayTimeoutSeconds,
                canContinue =
                    continuesLeft &&
                        (mode == InterventionOverlay.MODE_CHOICE || mode == InterventionOverlay.MODE_AUTO_EXIT),
                listener = GuardListener(current.sessionUuid, mode),
            )
        if (!shown) {
            // Without a card nobody can answer, and the guard would stay open for good; the
            // remind-later block retries in a minute instead.
            current.guardOpen = false
            current.interventionBlockedUntilElapsed = now + REMIND_LATER_MS
            current.resume(now)
            ensureTicker()
            return
        }
        stopTicker()
        saveSession(current)
        recordEvent(current, EVENT_INTERVENTION_SHOWN)
    }

    /**
     * Continuing grants continue_seconds counted from where the guard fired, or from now when
     * a remind-later block let the time run past the guard.
     *
     * @param counted false for a notice closing by itself, which is no chosen continue.
     */
    private fun continueWatching(
        current: SessionState,
        counted: Boolean,
    ) {
        overlay.hide()
        val now = SystemClock.elapsedRealtime()
        if (counted) current.continueCount += 1
        current.nextGuardSeconds =
            maxOf(current.nextGuardSeconds, current.durationSeconds(now)) + settings.timer.continueSeconds
        current.guardOpen = false
        current.resume(now)
        ensureTicker()
        saveSession(current)
        recordEvent(current, EVENT_CONTINUE)
    }

    private fun remindLater(current: SessionState) {
        overlay.hide()
        val now = SystemClock.elapsedRealtime()
        current.interventionBlockedUntilElapsed = now + REMIND_LATER_MS
        current.guardOpen = false
        current.resume(now)
        ensureTicker()
        saveSession(current)
        recordEvent(current, EVENT_REMIND_LATER)
    }

    private fun leave(action: String) {
        launchInScope { finalizeSession(action, true) }
    }

    private fun takeBreak(current: SessionState) {
        forgetScreen(packageOf(current))
        val intent =
            Intent(this, MainActivity::class.java)
                .putExtra(MainActivity.EXTRA_DESTINATION, DESTINATION_MISSION)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
                )
        try {
            startActivity(intent)
        } catch (t: Throwable) {
            AppLog.w("미션 화면 열기 실패", t)
        }
        launchInScope { finalizeSession(ACTION_BREAK, false) }
    }

    private fun goHome() {
        val done = runCatching { performGlobalAction(GLOBAL_ACTION_HOME) }.getOrDefault(false)
        if (!done) AppLog.w("홈 화면 이동 실패")
    }

    /**
     * After leaving, the app stays on screen for a moment and still sends events; without this
     * they would start a new session, and with the fresh exit record open the card over the home
     * screen. The browser's remembered address is dropped for the same reason.
     */
    private fun forgetScreen(targetPackage: String) {
        DetectionEngine.clearPackageContext(targetPackage)
        suppressedPackage = targetPackage
        suppressedUntilElapsed = SystemClock.elapsedRealtime() + LEAVE_GRACE_MS
    }

    private fun packageOf(current: SessionState): String = sessionPackage.ifBlank { current.packageName }

    private fun isSuppressed(eventPackage: String): Boolean =
        eventPackage == suppressedPackage && SystemClock.elapsedRealtime() < suppressedUntilElapsed

    private fun saveSession(current: SessionState) {
        val json = current.toJson()
        launchInScope { attempt("세션 저장 실패") { app.settingsStore.saveActiveSession(json) } }
    }

    private fun recordEvent(
        current: SessionState,
        eventType: String,
    ) {
        val event = pendingEvent(current, eventType, null)
        launchInScope { queueEvent(event) }
    }

    /** Values are taken when the step happens, not when the queued write runs. */
    private fun pendingEvent(
        current: SessionState,
        eventType: String,
        finalAction: String?,
    ): PendingEvent =
        PendingEvent(
            sessionUuid = current.sessionUuid,
            siteKey = current.siteKey,
            eventType = eventType,
            durationSeconds = current.durationSeconds(),
            limitSeconds = current.limitSeconds,
            continueCount = current.continueCount,
            finalAction = finalAction,
            metadata =
                JSONObject()
                    .put("confidence", sessionConfidence)
                    .put("package", packageOf(current))
                    .put("context_type", settings.contextType()),
        )

    private suspend fun queueEvent(event: PendingEvent) {
        attempt("이벤트 저장 실패") {
            app.eventRepository.enqueue(
                sessionUuid = event.sessionUuid,
                siteKey = event.siteKey,
                eventType = event.eventType,
                durationSeconds = event.durationSeconds,
                limitSeconds = event.limitSeconds,
                continueCount = event.continueCount,
                finalAction = event.finalAction,
                metadata = event.metadata,
            )
        } ?: return
        SyncScheduler.enqueueImmediateEvents(this)
    }

    /**
     * Stops everything tied to this instance and keeps the running session, paused, so that the
     * next connection restores it. The save runs outside the cancelled scope.
     */
    private fun shutdown() {
        if (destroyed) return
        destroyed = true
        scope?.cancel()
        scope = null
        stopTicker()
        overlay.hide()
        val current = session ?: return
        current.pause()
        val json = current.toJson()
        newScope().launch { attempt("세션 보관 실패") { app.settingsStore.saveActiveSession(json) } }
    }

    /**
     * The scope is made on first use as well as on connection, so that the event path works even
     * when a test drives the service without onServiceConnected.
     */
    private fun launchInScope(block: suspend CoroutineScope.() -> Unit) {
        if (destroyed) return
        val serviceScope = scope ?: newScope().also { scope = it }
        serviceScope.launch(block = block)
    }

    private fun newScope(): CoroutineScope =
        CoroutineScope(
            SupervisorJob() +
                Dispatchers.Main.immediate +
                RalleLixAccessibilityServiceCoroutineExceptionHandler(CoroutineExceptionHandler.Key),
        )

    /** Logs and swallows a failure, but lets cancellation through. */
    private inline fun <T> attempt(
        message: String,
        block: () -> T,
    ): T? =
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            AppLog.w(message, t)
            null
        }

    /**
     * Answers from the card. Each checks that the card still belongs to the running session with
     * its guard open; an answer for an ended or replaced session does nothing.
     */
    private inner class GuardListener(
        private val sessionUuid: String,
        private val mode: String,
    ) : InterventionOverlay.Listener {
        private fun guarded(): SessionState? = session?.takeIf { it.sessionUuid == sessionUuid && it.guardOpen }

        override fun onContinue() {
            guarded()?.let { continueWatching(it, counted = true) }
        }

        override fun onStop() {
            if (guarded() == null) return
            leave(
                when (mode) {
                    InterventionOverlay.MODE_AUTO_EXIT -> ACTION_LEAVE
                    InterventionOverlay.MODE_STRICT -> ACTION_STRICT_EXIT
                    else -> ACTION_STOP
                },
            )
        }

        override fun onRemindLater() {
            guarded()?.let { remindLater(it) }
        }

        override fun onBreak() {
            guarded()?.let { takeBreak(it) }
        }

        override fun onCountdownFinished() {
            val current = guarded() ?: return
            when (mode) {
                InterventionOverlay.MODE_NOTICE -> continueWatching(current, counted = false)
                InterventionOverlay.MODE_AUTO_EXIT -> leave(ACTION_AUTO_EXIT)
                InterventionOverlay.MODE_STRICT -> leave(ACTION_STRICT_EXIT)
                // In choice an unanswered card counts as stop.
                else -> leave(ACTION_STOP)
            }
        }
    }

    private class EndedSession(
        val siteKey: String,
        val action: String,
        val repeatCount: Int,
        val event: PendingEvent,
    )

    private class PendingEvent(
        val sessionUuid: String,
        val siteKey: String,
        val eventType: String,
        val durationSeconds: Int,
        val limitSeconds: Int,
        val continueCount: Int,
        val finalAction: String?,
        val metadata: JSONObject,
    )

    companion object {
        const val EVENT_SESSION_START = "session_start"
        const val EVENT_INTERVENTION_SHOWN = "intervention_shown"
        const val EVENT_CONTINUE = "continue"
        const val EVENT_REMIND_LATER = "remind_later"
        const val EVENT_SESSION_END = "session_end"

        const val ACTION_STOP = "stop"
        const val ACTION_LEAVE = "leave"
        const val ACTION_AUTO_EXIT = "auto_exit"
        const val ACTION_STRICT_EXIT = "strict_exit"
        const val ACTION_BREAK = "break"
        const val ACTION_SITE_CHANGED = "site_changed"
        const val ACTION_SITE_DISABLED = "site_disabled"
        const val ACTION_SCHEDULE_ENDED = "schedule_ended"
        const val ACTION_DEVICE_DISCONNECTED = "device_disconnected"

        const val DESTINATION_MISSION = "mission"

        /** Exits made by the user; only these make a quick return open the card at once. */
        private val LEAVING_ACTIONS = setOf(ACTION_STOP, ACTION_LEAVE, ACTION_AUTO_EXIT, ACTION_STRICT_EXIT, ACTION_BREAK)

        private const val TICK_INTERVAL_MS = 1_000L
        private const val REMIND_LATER_MS = 60_000L
        private const val LEAVE_GRACE_MS = 2_000L
    }
}
