/*
 * Enqueues the app's sync and upload jobs through SyncScheduler, waits through AndroidHost.settle
 * until WorkManager reports the wanted state, then checks the store and the event queue. Each test
 * starts from freshApp with goOnline applied. tearDown cancels all work so no retried job runs
 * during a later test. The last test reruns app.onCreate over a recording default handler to check
 * that the installed crash handler passes crashes on.
 */
package kr.co.rallelix.app.worker

import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import kr.co.rallelix.app.RalleLixApp
import kr.co.rallelix.app.data.AppDatabase
import kr.co.rallelix.app.freshApp
import kr.co.rallelix.app.goOnline
import kr.co.rallelix.app.postServerSettings
import kr.co.rallelix.app.start.AndroidHost
import kr.co.rallelix.app.util.CrashReporter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The background jobs as WorkManager runs them, and what the app sets up when it starts. */
@RunWith(RobolectricTestRunner::class)
class WorkersTest {
    private lateinit var app: RalleLixApp
    /**
     * It is read through a getter, so it always uses the current test's app.
     */
    private val work get() = WorkManager.getInstance(app)

    @Before
    fun setUp() {
        app = freshApp()
        app.goOnline()
    }

    @After
    fun tearDown() {
        // Retried work would otherwise run again during later tests against the shared store.
        work.cancelAllWork().result.get()
    }

    /**
     * Polls the first WorkInfo under a unique work name for up to 30 seconds, until done accepts
     * it, then returns that info. info!! throws if no work was ever found.
     */
    private fun awaitWork(name: String, done: (WorkInfo) -> Boolean): WorkInfo {
        var info: WorkInfo? = null
        AndroidHost.settle(30_000) {
            info = work.getWorkInfosForUniqueWork(name).get().firstOrNull()
            info?.let(done) == true
        }
        return info!!
    }

    @Test
    fun settingsSyncWorkStoresTheServersSettings() = runBlocking<Unit> {
        app.settingsRepository.createNewAccount().getOrThrow()
        postServerSettings(app.settingsStore.deviceToken(), """{"timer":{"limit_seconds":120}}""")
        // The unique work names awaited below must match the names SyncScheduler gives these jobs.
        assertTrue(SyncScheduler.enqueueImmediateSettings(app))
        awaitWork("rallelix_immediate_settings") { it.state == WorkInfo.State.SUCCEEDED }
        assertEquals(120, app.settingsStore.currentSettings().timer.limitSeconds)
    }

    @Test
    fun eventUploadWorkSendsQueuedEventsAndDeletesThem() = runBlocking<Unit> {
        app.settingsRepository.createNewAccount().getOrThrow()
        repeat(3) { app.eventRepository.enqueue("s", "tiktok", "session_end", it, 60, 0) }
        // The oldest queued row is kept aside so it can be inserted again after the job has
        // deleted it.
        val sent = AppDatabase.get(app).eventDao().pending(1).single()
        assertTrue(SyncScheduler.enqueueImmediateEvents(app))
        awaitWork("rallelix_immediate_events") { it.state == WorkInfo.State.SUCCEEDED }
        assertEquals(0, app.eventRepository.pendingCount())
        // The server has them: sending one again counts as a duplicate.
        AppDatabase.get(app).eventDao().insert(sent)
        assertEquals(1, app.eventRepository.uploadPending().getOrThrow().duplicates)
    }

    @Test
    fun refusedEventUploadIsRetriedAndKeepsTheRows() = runBlocking<Unit> {
        // With a registration whose token the server refuses, every upload fails with 401.
        app.settingsStore.saveRegistration("SG-0000-0000", "bogus-token", "{}")
        repeat(2) { app.eventRepository.enqueue("s", "tiktok", "session_end", it, 60, 0) }
        assertTrue(SyncScheduler.enqueueImmediateEvents(app))
        // After the refused upload, the job is back in ENQUEUED with one attempt counted. This is
        // how WorkManager shows a retry rather than a failure.
        val info = awaitWork("rallelix_immediate_events") { it.runAttemptCount > 0 && it.state == WorkInfo.State.ENQUEUED }
        assertEquals(1, info.runAttemptCount)
        assertEquals(2, app.eventRepository.pendingCount())
    }

    @Test
    fun appStartInstallsTheCrashReporterAndSchedulesPeriodicSync() {
        val periodic = listOf("rallelix_periodic_settings", "rallelix_periodic_events")
        // The periodic jobs are scheduled at app start, so the test only waits for them to appear.
        AndroidHost.settle { periodic.all { work.getWorkInfosForUniqueWork(it).get().isNotEmpty() } }
        // The installed default handler is a nested or anonymous class inside CrashReporter, which
        // is why enclosingClass is checked.
        assertEquals(CrashReporter::class.java, Thread.getDefaultUncaughtExceptionHandler()?.javaClass?.enclosingClass)

        // The reporter logs and hands the crash on to whatever handler was there before.
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val seen = mutableListOf<Throwable>()
        // A recording handler is installed first, so the handler onCreate installs should wrap it
        // and forward to it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> seen += e }
        try {
            app.onCreate()
            val handler = Thread.getDefaultUncaughtExceptionHandler()!!
            assertEquals(CrashReporter::class.java, handler.javaClass.enclosingClass)
            val crash = IllegalStateException("crash")
            handler.uncaughtException(Thread.currentThread(), crash)
            assertSame(crash, seen.single())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}
