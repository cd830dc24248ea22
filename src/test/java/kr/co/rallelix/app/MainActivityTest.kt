package kr.co.rallelix.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking
import kr.co.rallelix.app.start.AndroidHost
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var app: RalleLixApp

    @Before
    fun setUp() {
        app = freshApp()
    }

    @After
    fun tearDown() = drainApp(app)

    private val base = "https://www.service.example/mvp2"
    private val linked = Regex("^https://www\\.service\\.example/mvp2/connect\\.php\\?ticket=[0-9a-f]+&redirect=(.*)$")

    /** Links this device to a new MVP2 account through the app's repository; returns the device token. */
    private fun connect(): String = runBlocking {
        app.settingsRepository.register(newServerAccount(app)).getOrThrow()
        app.settingsStore.deviceToken()
    }

    private fun open(destination: String? = null): ActivityController<MainActivity> {
        val intent = Intent(app, MainActivity::class.java)
        destination?.let { intent.putExtra(MainActivity.EXTRA_DESTINATION, it) }
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        AndroidHost.settle { controller.get().url() != null || controller.get().binding.webErrorText.visibility == View.VISIBLE }
        // The app only logs why a link failed; the report says it, should this setup ever fail.
        check(controller.get().url() != null) {
            ShadowLog.getLogsForTag("RalleLix").joinToString("\n") { "${it.msg} ${it.throwable} ${it.throwable?.cause}" }
        }
        return controller
    }

    private fun MainActivity.url(): String? = webView?.let { shadowOf(it).lastLoadedUrl }
    private fun MainActivity.redirect(): String? = url()?.let { linked.find(it)?.groupValues?.get(1) }
    private fun MainActivity.tab(id: Int) {
        binding.bottomNavigation.selectedItemId = id
        AndroidHost.settle { true }
    }
    private fun MainActivity.bridge(method: String, vararg args: Any) {
        val bridge = shadowOf(webView!!).getJavascriptInterface("RalleLixBridge")
        bridge.javaClass.declaredMethods.first { it.name == method }.apply { isAccessible = true }.invoke(bridge, *args)
    }
    private fun MainActivity.shows(text: String) = AndroidHost.settle { text in shownTexts() }
    private fun storedLimit() = runBlocking { app.settingsStore.currentSettings().timer.limitSeconds }
    private fun later(ms: Long = 1_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        AndroidHost.settle { true }
    }
    private fun dialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
    private fun press(button: Int) {
        dialog()!!.getButton(button).performClick()
        AndroidHost.settle { true }
    }
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun withoutConnectionHandsOverToOnboarding() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AndroidHost.settle { activity.isFinishing }
        assertEquals(OnboardingActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun connectedOpensLinkedPageOfRequestedDestination() {
        connect()
        val dashboard = open().get()
        assertEquals("%2F", dashboard.redirect())
        assertEquals(R.id.nav_dashboard, dashboard.binding.bottomNavigation.selectedItemId)

        val report = open("report").get()
        assertEquals("%2Fweekly-report.php", report.redirect())
        assertEquals(R.id.nav_report, report.binding.bottomNavigation.selectedItemId)
    }

    @Test
    fun laterMovesUseDirectUrlsAndTabFollowsDestination() {
        connect()
        val controller = open()
        val activity = controller.get()
        assertEquals("%2F", activity.redirect())

        activity.tab(R.id.nav_report)
        AndroidHost.settle { activity.url() == "$base/weekly-report.php" }
        activity.tab(R.id.nav_dashboard)
        AndroidHost.settle { activity.url() == "$base/" }
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_DESTINATION, "settings"))
        AndroidHost.settle { activity.url() == "$base/settings.php" }
        assertEquals(R.id.nav_settings, activity.binding.bottomNavigation.selectedItemId)
    }

    @Test
    fun rejectedTokenShowsErrorsAndNextMoveLinksAgain() {
        connect()
        val activity = open("settings").get()
        assertEquals("%2Fsettings.php", activity.redirect())
        runBlocking { app.settingsStore.saveRegistration("SG-1111-2222", "0123456789abcdef", "{}") }

        // Leaving unsaved settings without saving asks MVP2 for a fresh link, which is refused.
        activity.bridge("onSettingsDirtyChanged", true)
        activity.tab(R.id.nav_report)
        press(AlertDialog.BUTTON_NEGATIVE)
        later()
        AndroidHost.settle { activity.binding.webErrorText.visibility == View.VISIBLE }
        assertTrue(activity.binding.webErrorText.text.startsWith("MVP2 웹 세션 연결에 실패했습니다."))
        assertNull(activity.url())

        activity.binding.refreshButton.performClick()
        activity.shows("기기 인증이 필요합니다.")

        connect()
        activity.tab(R.id.nav_dashboard)
        AndroidHost.settle { activity.url() != null }
        assertEquals("%2F", activity.redirect())
        assertEquals(View.GONE, activity.binding.webErrorText.visibility)
    }

    @Test
    fun refreshSyncsServerSettingsAndConnectionButtonOpensOnboarding() {
        val token = connect()
        val activity = open().get()
        postServerSettings(token, """{"timer":{"limit_seconds":120}}""")

        activity.binding.refreshButton.performClick()
        activity.shows(activity.getString(R.string.sync_complete))
        assertEquals(120, storedLimit())

        activity.binding.connectionButton.performClick()
        assertEquals(OnboardingActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun bannerShowsServiceStateAndSchedule() {
        val token = connect()
        setAccessibilityServices(app, "")
        val controller = open()
        val activity = controller.get()
        val banner = activity.binding.serviceStatusText
        assertEquals(activity.getString(R.string.service_not_running), banner.text.toString())
        assertEquals(View.VISIBLE, activity.binding.accessibilityButton.visibility)
        activity.binding.accessibilityButton.performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)

        setAccessibilityServices(app, RALLELIX_A11Y_SERVICE)
        controller.pause().resume()
        assertEquals(activity.getString(R.string.service_running), banner.text.toString())
        assertEquals(View.GONE, activity.binding.accessibilityButton.visibility)

        // A schedule on tomorrow only: now is outside it, and the banner names the next start.
        val tomorrow = ZonedDateTime.now(ZoneId.of("Asia/Seoul")).plusDays(1).dayOfWeek.value
        postServerSettings(token, """{"schedules":[{"name":"수업","start_time":"09:00","end_time":"10:00","weekdays":[$tomorrow],"is_enabled":true}]}""")
        activity.binding.refreshButton.performClick()
        AndroidHost.settle { banner.text.contains("부터 시작") }
        assertTrue(banner.text.toString(), banner.text.startsWith(activity.getString(R.string.service_outside_schedule, "")))
        assertTrue(banner.text.toString(), banner.text.endsWith(" 9시부터 시작)"))
    }

    @Test
    fun unsavedSettingsAskBeforeLeavingByTab() {
        connect()
        val activity = open("settings").get()
        val settingsPage = activity.url()
        activity.bridge("onSettingsDirtyChanged", true)

        activity.tab(R.id.nav_report)
        press(AlertDialog.BUTTON_NEUTRAL) // cancel
        later()
        assertEquals(settingsPage, activity.url())
        assertEquals(R.id.nav_settings, activity.binding.bottomNavigation.selectedItemId)

        activity.tab(R.id.nav_report)
        press(AlertDialog.BUTTON_NEGATIVE) // move without saving
        later()
        AndroidHost.settle { activity.redirect() == "%2Fweekly-report.php" }
        assertEquals(R.id.nav_report, activity.binding.bottomNavigation.selectedItemId)
    }

    @Test
    fun unsavedSettingsAskBeforeBack() {
        connect()
        val activity = open("settings").get()
        val dashboard = "$base/index.php"
        shadowOf(activity.webView!!).pushEntryToHistory(dashboard) // the page the user came from
        shadowOf(activity.webView!!).pushEntryToHistory(activity.url())
        activity.bridge("onSettingsDirtyChanged", true)

        activity.onBackPressedDispatcher.onBackPressed()
        press(AlertDialog.BUTTON_NEUTRAL)
        later()
        assertFalse(activity.isFinishing)

        activity.onBackPressedDispatcher.onBackPressed()
        press(AlertDialog.BUTTON_NEGATIVE) // the new WebView opens the previous page
        later()
        assertFalse(activity.isFinishing)
        assertEquals(dashboard, activity.url())

        activity.bridge("onSettingsDirtyChanged", true)
        activity.onBackPressedDispatcher.onBackPressed()
        press(AlertDialog.BUTTON_NEGATIVE) // no page before: back leaves the app
        later()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun unsavedSettingsLinkWaitsForPageSaveThenMoves() {
        connect()
        val activity = open("settings").get()
        val web: WebView = activity.webView!!
        val client = shadowOf(web).webViewClient
        val settingsPage = activity.url()
        val report = "$base/weekly-report.php"

        assertFalse(client.shouldOverrideUrlLoading(web, request(report))) // clean page: no question
        activity.bridge("onSettingsDirtyChanged", true)
        assertFalse(client.shouldOverrideUrlLoading(web, request("$base/settings.php?tab=sites")))
        assertNull(dialog())

        assertTrue(client.shouldOverrideUrlLoading(web, request(report)))
        press(AlertDialog.BUTTON_POSITIVE) // save and move: the page has not confirmed a save yet
        later()
        assertEquals(settingsPage, activity.url())

        activity.bridge("onSettingsSaved")
        later(500)
        assertEquals(settingsPage, activity.url())
        later(500)
        assertEquals(report, activity.url())
    }

    @Test
    fun pageSaveSyncsSettingsFromService() {
        val token = connect()
        val activity = open("settings").get()
        postServerSettings(token, """{"timer":{"limit_seconds":300}}""")

        activity.bridge("onSettingsSaved")
        later()
        AndroidHost.settle { storedLimit() == 300 }
    }

    @Test
    fun linksOutsideServiceOpenOutsideApp() {
        connect()
        val activity = open().get()
        val web = activity.webView!!
        val client = shadowOf(web).webViewClient

        for (inside in listOf("$base/weekly-report.php", "https://service.example/about")) {
            assertFalse(inside, client.shouldOverrideUrlLoading(web, request(inside)))
        }
        assertNull(shadowOf(app).nextStartedActivity)
        for (outside in listOf("https://example.org/x", "https://www.service.example.evil.net/", "https://notservice.example/")) {
            assertTrue(outside, client.shouldOverrideUrlLoading(web, request(outside)))
            val started = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(outside, started.dataString)
        }
    }
}
