package kr.co.rallelix.app.accessibility

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME
import android.content.Context.WINDOW_SERVICE
import android.os.Looper.getMainLooper
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.time.Duration
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import kr.co.rallelix.app.R
import kr.co.rallelix.app.RalleLixApp
import kr.co.rallelix.app.data.AppDatabase
import kr.co.rallelix.app.drainApp
import kr.co.rallelix.app.freshApp
import kr.co.rallelix.app.offMain
import kr.co.rallelix.app.postServerSettings
import kr.co.rallelix.app.goOnline
import kr.co.rallelix.app.start.AndroidHost
import kr.co.rallelix.app.worker.SyncScheduler
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class RalleLixAccessibilityServiceTest {
    private lateinit var app: RalleLixApp

    private val services = mutableListOf<RalleLixAccessibilityService>()

    @Before
    fun setUp() {
        app = freshApp()
    }

    /** The services stop before the store is drained (see drainApp). */
    @After
    fun drainStore() {
        services.forEach { it.onDestroy() }
        drainApp(app)
    }

    /** The done-criterion: Shorts past a 10 s limit in choice, the card, then stop. */
    @Test
    fun shortsPastTheLimitInChoiceShowsTheCardAndStopLeavesTheApp() {
        val s = connect()
        watch(s, shorts())
        val session = s.session!!
        idle(9)
        assertFalse(s.overlay.isShowing)
        idle(1)
        assertTrue(s.overlay.isShowing)
        assertTrue(session.guardOpen)
        assertEquals("10초 시청했어요", text(s, R.id.overlayDuration))
        assertEquals("3초 뒤에 앱을 나갑니다", text(s, R.id.overlayCountdown))
        idle(1)
        assertEquals("2초 뒤에 앱을 나갑니다", text(s, R.id.overlayCountdown))
        assertEquals(View.VISIBLE, view(s, R.id.overlayContinue).visibility)
        assertEquals("그만 볼게요", text(s, R.id.overlayStop))

        view(s, R.id.overlayStop).performClick()
        assertEquals(listOf(GLOBAL_ACTION_HOME), shadowOf(s).globalActionsPerformed)
        assertNull(s.session)
        assertFalse(s.overlay.isShowing)
        awaitEvents("session_start", "intervention_shown", "session_end/stop")
        AndroidHost.settle { runBlocking { app.settingsStore.activeSessionJson() } == null }
    }

    @Test
    fun onlyAnEnabledSiteInsideTheScheduleStartsASession() {
        val s = connect(sites = youtube(enabled = false))
        watch(s, shorts())
        assertNull("disabled site", s.session)

        apply(s, sites = youtube(), schedules = scheduleNotNow())
        watch(s, shorts())
        assertNull("outside the schedule", s.session)

        apply(s)
        watch(s, shorts(), pkg = "com.example.reader")
        watch(s, shorts(), pkg = "com.example.reader", type = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        assertNull("another package", s.session)
        assertEquals(emptyList<String>(), events())

        watch(s, shorts())
        assertEquals("youtube_shorts", s.session!!.siteKey)
        awaitEvents("session_start")
    }

    @Test
    fun theSiteLimitAppliesAndTheTimerStopsWhileTheVideoIsAway() {
        val s = connect(sites = youtube(limit = 20))
        watch(s, shorts())
        val session = s.session!!
        assertEquals(20, session.limitSeconds)
        idle(5)
        watch(s, null) // the video left the screen
        idle(30)
        assertEquals(5, session.durationSeconds())

        watch(s, shorts())
        idle(5)
        // A panel over the still active video is no change of app.
        watch(s, shorts(), pkg = "com.android.systemui", type = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        idle(1)
        assertEquals(11, session.durationSeconds())
        watch(s, launcher(), pkg = LAUNCHER, type = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        idle(30)
        assertEquals(11, session.durationSeconds())
        assertFalse("10 s is the global limit, not this site's", s.overlay.isShowing)

        watch(s, shorts())
        idle(8)
        assertFalse(s.overlay.isShowing)
        idle(1)
        assertTrue(s.overlay.isShowing)
        assertEquals("20초 시청했어요", text(s, R.id.overlayDuration))
    }

    @Test
    fun aRunningSessionIsSavedAndRestoredByTheNextServiceInstance() {
        val s = connect()
        watch(s, shorts())
        val uuid = s.session!!.sessionUuid
        idle(4)
        s.onDestroy()
        AndroidHost.settle {
            runBlocking { app.settingsStore.activeSessionJson() }.orEmpty().let { it.contains(uuid) && JSONObject(it).getLong("accumulated_ms") == 4_000L }
        }

        val next = Robolectric.setupService(RalleLixAccessibilityService::class.java).also { services += it }
        next.onServiceConnected()
        AndroidHost.settle { next.connected }
        val restored = next.session!!
        assertEquals(uuid, restored.sessionUuid)
        assertEquals(4, restored.durationSeconds())
        idle(10)
        assertEquals("paused until seen again", 4, restored.durationSeconds())

        watch(next, shorts())
        idle(5)
        assertFalse(next.overlay.isShowing)
        idle(1)
        assertTrue(next.overlay.isShowing)
        assertEquals("10초 시청했어요", text(next, R.id.overlayDuration))
    }

    @Test
    fun continueMovesTheGuardWhileContinuesAreLeft() {
        val s = connect(timer(continueSeconds = 10, maxContinues = 1))
        watch(s, shorts())
        idle(10)
        assertEquals(R.drawable.bg_intervention_card, background(s))
        view(s, R.id.overlayContinue).performClick()
        val session = s.session!!
        assertFalse(s.overlay.isShowing)
        assertFalse(session.guardOpen)
        assertEquals(1, session.continueCount)
        assertEquals(20, session.nextGuardSeconds)
        idle(9)
        assertFalse(s.overlay.isShowing)
        idle(1)
        assertTrue(s.overlay.isShowing)
        assertEquals("20초 시청했어요", text(s, R.id.overlayDuration))
        assertEquals("no continue left", View.GONE, view(s, R.id.overlayContinue).visibility)
        assertEquals(R.drawable.bg_intervention_card_limit, background(s))
    }

    @Test
    fun aSiteThatDisallowsContinuingNeverOffersIt() {
        val s = connect(sites = youtube(allowContinue = false))
        watch(s, shorts())
        idle(10)
        assertTrue(s.overlay.isShowing)
        assertEquals(View.GONE, view(s, R.id.overlayContinue).visibility)
        assertEquals(View.VISIBLE, view(s, R.id.overlayDismiss).visibility)
        assertEquals(R.drawable.bg_intervention_card_limit, background(s))
    }

    @Test
    fun remindLaterHidesTheCardForAMinute() {
        val s = connect()
        watch(s, shorts())
        idle(10)
        assertEquals("1분 뒤에 다시 알려 주세요", text(s, R.id.overlayDismiss))
        view(s, R.id.overlayDismiss).performClick()
        assertFalse(s.overlay.isShowing)
        assertNull(shadowOf(s).globalActionsPerformed.firstOrNull())
        idle(59)
        assertFalse(s.overlay.isShowing)
        idle(2)
        assertTrue(s.overlay.isShowing)
        awaitEvents("session_start", "intervention_shown", "remind_later", "intervention_shown")
    }

    @Test
    fun noticeClosesByItselfAndViewingGoesOn() {
        val s = connect(timer(mode = "notice"))
        watch(s, shorts())
        idle(10)
        assertTrue(s.overlay.isShowing)
        assertEquals("3초 뒤에 안내가 닫힙니다", text(s, R.id.overlayCountdown))
        for (id in listOf(R.id.overlayContinue, R.id.overlayStop, R.id.overlayDismiss)) {
            assertEquals(View.GONE, view(s, id).visibility)
        }
        assertEquals(R.drawable.bg_intervention_card, background(s))
        idle(3)
        val session = s.session!!
        assertFalse(s.overlay.isShowing)
        assertFalse(session.guardOpen)
        assertEquals("closing is no chosen continue", 0, session.continueCount)
        assertEquals(emptyList<Int>(), shadowOf(s).globalActionsPerformed)
        idle(2)
        assertEquals("viewing goes on", 12, session.durationSeconds())
        awaitEvents("session_start", "intervention_shown", "continue")
    }

    @Test
    fun autoExitLeavesAtOnceOnStopNowOrAfterTheCountdown() {
        val s = connect(timer(mode = "auto_exit"))
        watch(s, shorts())
        idle(10)
        assertEquals("지금 그만 보기", text(s, R.id.overlayStop))
        assertEquals(View.VISIBLE, view(s, R.id.overlayContinue).visibility)
        view(s, R.id.overlayStop).performClick()
        assertEquals(listOf(GLOBAL_ACTION_HOME), shadowOf(s).globalActionsPerformed)
        assertNull(s.session)
        awaitEvents("session_start", "intervention_shown", "session_end/leave")
        AndroidHost.settle { runBlocking { app.settingsStore.lastExit("youtube_shorts") } != null }

        idle(3)
        watch(s, shorts())
        AndroidHost.settle { s.overlay.isShowing } // a quick return
        idle(2)
        assertTrue(s.overlay.isShowing)
        idle(1)
        assertEquals(listOf(GLOBAL_ACTION_HOME, GLOBAL_ACTION_HOME), shadowOf(s).globalActionsPerformed)
        assertNull(s.session)
        awaitEvents(
            "session_start", "intervention_shown", "session_end/leave",
            "session_start", "intervention_shown", "session_end/auto_exit",
        )
    }

    @Test
    fun strictOffersNoWayToKeepWatching() {
        val s = connect(timer(mode = "strict"))
        watch(s, shorts())
        idle(10)
        assertEquals(View.GONE, view(s, R.id.overlayContinue).visibility)
        assertEquals(View.GONE, view(s, R.id.overlayDismiss).visibility)
        assertEquals(R.drawable.bg_intervention_card_limit, background(s))
        idle(3)
        assertEquals(listOf(GLOBAL_ACTION_HOME), shadowOf(s).globalActionsPerformed)
        assertNull(s.session)
        awaitEvents("session_start", "intervention_shown", "session_end/strict_exit")
    }

    @Test
    fun comingBackWithinContinueSecondsOfAStopOpensTheCardAtOnce() {
        val s = connect(timer(continueSeconds = 30))
        watch(s, shorts())
        idle(10)
        view(s, R.id.overlayStop).performClick()
        AndroidHost.settle { runBlocking { app.settingsStore.lastExit("youtube_shorts") } != null }
        idle(1)
        watch(s, shorts())
        assertNull("the app is still on screen while leaving", s.session)

        idle(2)
        watch(s, shorts())
        AndroidHost.settle { s.overlay.isShowing }
        assertEquals("0초 시청했어요", text(s, R.id.overlayDuration))
        view(s, R.id.overlayStop).performClick()
        AndroidHost.settle { runBlocking { app.settingsStore.lastExit("youtube_shorts") }?.repeatCount == 1 }
    }

    @Test
    fun eachStepIsQueuedAndTheWorkerUploadsItToTheService() {
        val s = connect()
        watch(s, shorts())
        idle(10)
        view(s, R.id.overlayContinue).performClick()
        idle(10)
        view(s, R.id.overlayStop).performClick()
        awaitEvents("session_start", "intervention_shown", "continue", "intervention_shown", "session_end/stop")
        val queued = runBlocking { dao().pending(100) }
        assertEquals(listOf(0, 0, 1, 1, 1), queued.map { it.continueCount })
        assertEquals(listOf(0, 10, 10, 20, 20), queued.map { it.durationSeconds })
        assertEquals(1, queued.map { it.sessionUuid }.distinct().size)

        // The device is online: WorkManager's network constraint is met and the queued upload runs.
        app.goOnline()
        SyncScheduler.enqueueImmediateEvents(app)
        val work = WorkManager.getInstance(app)
        AndroidHost.settle {
            work.getWorkInfosForUniqueWork("rallelix_immediate_events").get().singleOrNull()?.state == WorkInfo.State.SUCCEEDED
        }
        assertEquals(0, runBlocking { dao().count() })
        val resent = runBlocking { app.apiClient.uploadEvents(app.settingsStore.deviceToken(), queued) }
        assertEquals("the service already holds all five", 5, resent.duplicates)
    }

    @Test
    fun settingsChangesReachTheRunningSession() {
        val s = connect()
        watch(s, shorts())
        idle(5)
        apply(s, sites = youtube(limit = 20))
        assertEquals(20, s.session!!.limitSeconds)
        idle(5)
        assertFalse("the new limit applies", s.overlay.isShowing)

        apply(s, sites = youtube(enabled = false))
        assertNull(s.session)
        awaitEvents("session_start", "session_end/site_disabled")
        AndroidHost.settle { runBlocking { app.settingsStore.lastExit("youtube_shorts") }?.action == "site_disabled" }

        apply(s)
        watch(s, shorts())
        AndroidHost.settle { events().last() == "session_start" }
        Thread.sleep(300) // the stored exit is read after the start is queued
        shadowOf(getMainLooper()).idle()
        assertFalse("only a user's exit is a quick return", s.overlay.isShowing)
        apply(s, schedules = scheduleNotNow())
        assertNull(s.session)
        awaitEvents("session_start", "session_end/site_disabled", "session_start", "session_end/schedule_ended")

        apply(s)
        watch(s, shorts())
        offMain { app.settingsStore.clearConnection() }
        AndroidHost.settle { !s.connected && s.session == null }
        awaitEvents(
            "session_start", "session_end/site_disabled", "session_start", "session_end/schedule_ended",
            "session_start", "session_end/device_disconnected",
        )
    }

    // --- driving the service ------------------------------------------------------------------

    private fun timer(
        limit: Int = 10,
        timeout: Int = 3,
        continueSeconds: Int = 10,
        maxContinues: Int = 3,
        mode: String = "choice",
    ) = JSONObject().put("limit_seconds", limit).put("overlay_timeout_seconds", timeout)
        .put("continue_seconds", continueSeconds).put("max_continues", maxContinues).put("intervention_mode", mode)

    private fun youtube(enabled: Boolean = true, limit: Int? = null, allowContinue: Boolean = true) =
        JSONArray().put(
            JSONObject().put("site_key", "youtube_shorts").put("is_enabled", enabled)
                .put("custom_limit_seconds", limit ?: JSONObject.NULL).put("allow_continue", allowContinue),
        )

    /** Creates an account on the MVP2 stand-in, sets its settings there and connects a service. */
    private fun connect(
        timer: JSONObject = timer(),
        sites: JSONArray = youtube(),
        schedules: JSONArray = JSONArray(),
    ): RalleLixAccessibilityService {
        offMain { app.settingsRepository.createNewAccount().getOrThrow() }
        saveOnServer(JSONObject().put("timer", timer).put("sites", sites).put("schedules", schedules))
        val s = Robolectric.setupService(RalleLixAccessibilityService::class.java).also { services += it }
        s.onServiceConnected()
        AndroidHost.settle { s.connected }
        return s
    }

    /** New settings through the server and the app's sync; waits until the service has them. */
    private fun apply(
        s: RalleLixAccessibilityService,
        timer: JSONObject = timer(),
        sites: JSONArray = youtube(),
        schedules: JSONArray = JSONArray(),
    ) {
        val version = saveOnServer(JSONObject().put("timer", timer).put("sites", sites).put("schedules", schedules))
        AndroidHost.settle { s.settings.configVersion == version }
    }

    /** An enabled schedule on every weekday that starts two hours from now. */
    private fun scheduleNotNow(): JSONArray {
        val now = ZonedDateTime.now(ZoneId.of("Asia/Seoul"))
        val hhmm = DateTimeFormatter.ofPattern("HH:mm")
        return JSONArray().put(
            JSONObject().put("name", "study").put("is_enabled", true).put("weekdays", JSONArray((1..7).toList()))
                .put("start_time", now.plusHours(2).format(hhmm)).put("end_time", now.plusHours(3).format(hhmm)),
        )
    }

    /** The web settings page's save, then the app's own sync; returns the new config version. */
    private fun saveOnServer(body: JSONObject): Int {
        val token = runBlocking { app.settingsStore.deviceToken() }
        val data = postServerSettings(token, body.toString())
        offMain { app.settingsRepository.sync().getOrThrow() }
        return data.getInt("config_version")
    }

    private fun shorts() = AccessibilityNodeInfo().apply {
        packageName = YOUTUBE
        viewIdResourceName = "$YOUTUBE:id/reel_watch_player"
        text = "Shorts"
    }

    /** What Android does when a window changes: the active window's root, then the event. */
    private fun watch(
        s: RalleLixAccessibilityService,
        root: AccessibilityNodeInfo?,
        pkg: String = YOUTUBE,
        type: Int = AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED,
    ) {
        shadowOf(s).setRootInActiveWindow(root)
        s.onAccessibilityEvent(AccessibilityEvent(type).apply { packageName = pkg })
        shadowOf(getMainLooper()).idle()
    }

    private fun launcher() = AccessibilityNodeInfo().apply { packageName = LAUNCHER }

    private fun idle(seconds: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun card(s: RalleLixAccessibilityService): View =
        Shadow.extract<ShadowWindowManagerImpl>(s.getSystemService(WINDOW_SERVICE)).views.last()

    private fun view(s: RalleLixAccessibilityService, id: Int): View = card(s).findViewById(id)

    private fun text(s: RalleLixAccessibilityService, id: Int) = (view(s, id) as TextView).text.toString()

    private fun background(s: RalleLixAccessibilityService) = shadowOf(view(s, R.id.overlayCard).background).createdFromResId

    private fun dao() = AppDatabase.get(app).eventDao()

    private fun awaitEvents(vararg expected: String) {
        runCatching { AndroidHost.settle(10_000) { events() == expected.toList() } }
        assertEquals(expected.toList(), events())
    }

    private fun events(): List<String> = runBlocking { dao().pending(100) }
        .map { listOfNotNull(it.eventType, it.finalAction).joinToString("/") }

    private companion object {
        const val YOUTUBE = "com.google.android.youtube"
        const val LAUNCHER = "com.android.launcher3"
    }
}
