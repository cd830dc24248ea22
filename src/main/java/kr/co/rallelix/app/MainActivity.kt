/*
 * Hosts the app's web pages (dashboard, settings, report, admin) in one WebView under a bottom
 * navigation bar, and sends users who are not connected to onboarding. Navigation goes through
 * requestNavigate, which asks about unsaved settings first, then navigateNow, which hands the load
 * to MainActivitySyncHelpers. applyAndroidWebPresentation injects script that restyles pages for
 * the app and, on the settings page, reports unsaved edits and saves back through a JavaScript
 * bridge. A dirty settings page makes the user choose: save through the page and move on once the
 * page confirms, or throw the edits away by rebuilding the WebView first. A banner shows whether
 * the accessibility service is on and whether its schedule is active.
 */
package kr.co.rallelix.app

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kr.co.rallelix.app.data.RemoteSettings
import kr.co.rallelix.app.databinding.ActivityMainBinding
import kr.co.rallelix.app.util.AccessibilityUtil
import kr.co.rallelix.app.util.AppLog
import kr.co.rallelix.app.util.LauncherShortcutInstaller
import kr.co.rallelix.app.util.SystemBarInsets
import kr.co.rallelix.app.web.WebSessionLinker
import kr.co.rallelix.app.worker.SyncScheduler

/**
 * The activity's fields are shared between the native navigation code, the bridge callbacks from
 * page script and the delayed callbacks posted during discard and bootstrap checks. All of them
 * change state on the main thread.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra that holds the destination to open. This file uses the values "dashboard",
         * "settings", "report" and "admin", and falls back to "dashboard" when the extra is
         * absent.
         */
        const val EXTRA_DESTINATION = "destination"

        @Volatile
        private var foregroundVisible: Boolean = false

        /**
         * Static accessor, so the flag can be read without holding an instance of the activity.
         */
        fun isForegroundVisible(): Boolean = foregroundVisible

        /**
         * Name under which SettingsSaveBridge is exposed to page script. The injected scripts call
         * it as window.RalleLixBridge, so the two names must match. It is removed before any
         * WebView is destroyed.
         */
        private const val WEB_BRIDGE_NAME = "RalleLixBridge"
        internal const val SERVICE_STATUS_REFRESH_MS = 30_000L
        internal const val WEB_LOAD_PROGRESS_TIMEOUT_MS = 8_000L
        /**
         * Wait before the primary discard callback rebuilds the WebView and runs the held
         * navigation. It gives the cleanup script sent just before it a moment to run.
         */
        private const val DISCARD_NAVIGATION_DELAY_MS = 90L
        /**
         * Backup callback that runs the held navigation if the primary one has not run by then.
         * The proceeded guard makes whichever fires second do nothing.
         */
        private const val DISCARD_NAVIGATION_FALLBACK_DELAY_MS = 650L
        /**
         * For this long after a discard starts, requestNavigate leaves the settings page without
         * asking again.
         */
        private const val UNSAVED_NAVIGATION_BYPASS_MS = 3_000L
        /**
         * Default delay before a settings sync after the page reports a save. Repeated reports
         * within this window collapse into one sync, because each request cancels the one before.
         */
        private const val SETTINGS_SAVE_SYNC_DELAY_MS = 500L
        internal const val INITIAL_SETTINGS_SYNC_DELAY_MS = 250L
        /**
         * Gap between a confirmed save and the navigation that waited for it.
         */
        private const val SETTINGS_NAVIGATION_AFTER_SAVE_DELAY_MS = 800L
        internal const val SETTINGS_SYNC_RETRY_COUNT = 3
        internal const val SETTINGS_SYNC_RETRY_DELAY_MS = 700L
        /**
         * Delays of the two dashboard checks that scheduleDashboardBootstrapVerification posts:
         * 1.6 s and 3.6 s after it is called.
         */
        private const val DASHBOARD_BOOTSTRAP_CHECK_DELAY_MS = 1_600L
        private const val DASHBOARD_BOOTSTRAP_RETRY_CHECK_DELAY_MS = 3_600L
        /**
         * Number of dashboard reloads a failed check may trigger before the error text is shown
         * instead.
         */
        private const val DASHBOARD_BOOTSTRAP_MAX_RETRY = 2
    }

    /**
     * The cast throws if the application object is not RalleLixApp. Because the value is lazy,
     * that happens on first use and not at construction.
     */
    internal val app: RalleLixApp by lazy { applicationContext as RalleLixApp }
    /**
     * Built on first use from the app's settings store and API client.
     */
    internal val linker: WebSessionLinker by lazy {
        WebSessionLinker(app.settingsStore, app.apiClient)
    }
    /**
     * Assigned first thing in onCreate. Any access before that throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var binding: ActivityMainBinding
    /**
     * Null when creation failed, during a rebuild and after onDestroy. Methods copy it into a
     * local before use, so they keep working with the view they started with.
     */
    internal var webView: WebView? = null
    /**
     * Set by navigateNow before the page loads. It gates isDashboardUrl and the dirty-settings
     * checks on back and on tab changes.
     */
    internal var currentDestination: String = "dashboard"
    /**
     * Cleared when the dashboard check fails, so the next load links the web session again.
     */
    internal var webSessionLinked: Boolean = false
    /**
     * Counts dashboard reloads caused by failed bootstrap checks. It is reset to zero when a check
     * succeeds and is capped by DASHBOARD_BOOTSTRAP_MAX_RETRY.
     */
    internal var dashboardBootstrapRetryCount: Int = 0
    /**
     * Starts as default settings until newer values arrive. updateAccessibilityBanner reads it for
     * the schedule state.
     */
    internal var latestSettings: RemoteSettings = RemoteSettings()
    /**
     * Mirrors the page's unsaved-edits flag as reported through the bridge. It is cleared when
     * leaving settings, when a save is reported and when edits are discarded.
     */
    internal var settingsPageDirty: Boolean = false
    /**
     * Navigation that waits for the page to report a save. It runs at most once through
     * completePendingSettingsNavigation and is dropped when no save control is found or when the
     * edits are discarded.
     */
    internal var pendingAfterSettingsSave: (() -> Unit)? = null
    /**
     * Only one sync is pending at a time, because each request cancels the previous job. The job
     * is also cancelled on discard and in onDestroy.
     */
    private var settingsSaveSyncJob: Job? = null
    /**
     * While true, a tab selection is accepted without loading anything, so a tab can be selected
     * from code without triggering a second navigation.
     */
    internal var suppressBottomNavigationCallback: Boolean = false
    /**
     * True from the start of a discard until proceedAfterDiscard runs. Meanwhile requestNavigate
     * ignores requests and the bridge ignores reports that the page is dirty.
     */
    private var discardNavigationInProgress: Boolean = false
    /**
     * Deadline on the elapsedRealtime clock. Zero means no bypass has been started.
     */
    private var unsavedNavigationBypassUntilElapsed: Long = 0L

    /**
     * The order matters. Binding is inflated before insets, navigation and actions are wired, and
     * the WebView exists before the connection check so navigateNow has a view to load into. The
     * back callback handles dirty settings before anything else.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        SystemBarInsets.applyMain(binding.appRoot, binding.bottomNavigation)
        LauncherShortcutInstaller.requestIfMissing(this)
        setupNavigation()
        setupActions()
        setupWebViewSafely()
        observeSettingsAndScheduleStatus()
        // The callback is always enabled, so system back always arrives here. It goes back in web
        // history or finishes the activity when there is none.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    fun handleWebNavigationBack() {
                        val view = webView
                        if (view != null && view.canGoBack()) {
                            view.goBack()
                        } else {
                            finish()
                        }
                    }

                    // Example: history [dashboard, settings] with currentIndex 1 gives backUrl as
                    // the dashboard entry's URL. At index 0 there is no earlier entry and backUrl
                    // stays null.
                    if (currentDestination == "settings" && settingsPageDirty) {
                        // Discarding recreates the WebView without history, so the page to go back to is read now.
                        val backUrl = webView?.copyBackForwardList()?.let { list ->
                            list.currentIndex.takeIf { it > 0 }?.let { list.getItemAtIndex(it - 1)?.url }
                        }
                        showUnsavedSettingsDialog {
                            val view = webView
                            // After a save the old WebView keeps its history and goes back
                            // normally. After a discard the fresh view cannot go back, so the
                            // saved URL is loaded. With no saved URL and no history the activity
                            // finishes.
                            if (backUrl != null && view != null && !view.canGoBack()) view.loadUrl(backUrl) else handleWebNavigationBack()
                        }
                        // The dialog's chosen action does the navigation, so the default path must
                        // not also run.
                        return
                    }

                    handleWebNavigationBack()
                }
            }
        )

        // Reads a single value of the connected flag. Any exception becomes null, so a read
        // failure shows an error text instead of crashing.
        lifecycleScope.launch {
            val connected = try {
                app.settingsStore.connectedFlow.first()
            } catch (t: Throwable) {
                AppLog.e("연결 상태 읽기 실패", t)
                null
            }

            if (connected == null) {
                showWebError("앱 설정을 읽지 못했습니다. 앱을 다시 실행해 주세요.")
                return@launch
            }

            // Finishing after starting onboarding keeps back from returning to an unconnected main
            // screen.
            if (!connected) {
                startActivity(Intent(this@MainActivity, OnboardingActivity::class.java))
                finish()
            } else {
                val destination = intent.getStringExtra(EXTRA_DESTINATION) ?: "dashboard"
                // The first load always forces a session link, whatever destination the intent
                // asked for.
                navigateNow(destination, forceLink = true)
                // Launched as its own coroutine so the settings sync neither delays nor fails the
                // first navigation.
                lifecycleScope.launch { syncSettingsOnLaunch(this@MainActivity) }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent see this intent's extras instead of the launch
        // intent's.
        setIntent(intent)
        val destination = intent.getStringExtra(EXTRA_DESTINATION) ?: "dashboard"
        // Goes through requestNavigate, so an external intent also hits the unsaved-settings
        // prompt.
        requestNavigate(destination)
    }

    /**
     * Each resume marks the activity visible, refreshes the banner in case the accessibility
     * setting changed while away, and re-requests periodic and immediate background work.
     */
    override fun onResume() {
        super.onResume()
        foregroundVisible = true
        updateAccessibilityBanner()
        SyncScheduler.schedulePeriodic(this)
        SyncScheduler.enqueueImmediateSettings(this)
        SyncScheduler.enqueueImmediateEvents(this)
    }

    override fun onPause() {
        // Cleared before super.onPause, so the flag is already false while the rest of the pause
        // runs.
        foregroundVisible = false
        super.onPause()
    }

    /**
     * Teardown order: cancel the pending sync, unhook the bridge, stop loading, and swap in a
     * plain WebViewClient so the old client no longer calls into this activity. Then detach and
     * destroy the view. A failure is logged so the activity still finishes destroying.
     */
    override fun onDestroy() {
        foregroundVisible = false
        settingsSaveSyncJob?.cancel()
        webView?.let { view ->
            try {
                view.removeJavascriptInterface(WEB_BRIDGE_NAME)
                view.stopLoading()
                view.webViewClient = WebViewClient()
                binding.webContainer.removeView(view)
                view.removeAllViews()
                view.destroy()
            } catch (t: Throwable) {
                AppLog.w("WebView 종료 처리 실패", t)
            }
        }
        webView = null
        super.onDestroy()
    }

    /**
     * repeatOnLifecycle runs the observer while the activity is at least STARTED. It cancels the
     * observer on stop and starts it again on the next start.
     */
    private fun observeSettingsAndScheduleStatus() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                MainActivitySyncHelpers.observeSettingsStatus(this@MainActivity)
            }
        }
    }

    /**
     * Creating a WebView throws when the device's WebView provider is missing or disabled.
     * Catching it leaves webView null and shows an error text instead of crashing.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebViewSafely() {
        webView = try {
            WebView(this).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                configureWebView(this)
                // Index 0 puts the WebView first among the container's children, so any siblings
                // drawn later appear above it.
                binding.webContainer.addView(this, 0)
            }
        } catch (t: Throwable) {
            AppLog.e("", t)
            null
        }

        if (webView == null) {
            showWebError("Android System WebView 또는 Chrome을 사용할 수 없습니다. 해당 앱을 활성화·업데이트한 뒤 ShortsGuard를 다시 실행해 주세요.")
        } else {
            binding.webErrorText.visibility = View.GONE
        }
    }

    /**
     * Sets up a view for the app's pages. Script and DOM storage stay on; file and content access,
     * mixed content and new windows stay off. Cookies are accepted but third-party cookies are
     * refused. The bridge is attached before any page loads, so the first page can already call
     * it.
     */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun configureWebView(view: WebView) {
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportMultipleWindows(false)
            // The appended token is what the injected script looks for in navigator.userAgent.
            // Pages loaded with any other user agent skip all app-only styling.
            userAgentString = "$userAgentString RalleLix-Android/${BuildConfig.VERSION_NAME}"
        }

        // Methods marked @JavascriptInterface are called on a WebView background thread, not the
        // main thread. That is why SettingsSaveBridge posts every change to the UI thread.
        view.addJavascriptInterface(SettingsSaveBridge(), WEB_BRIDGE_NAME)
        // This is a process-wide switch, so it applies to every WebView in the app, not just this
        // one.
        WebView.setWebContentsDebuggingEnabled(false)
        try {
            CookieManager.getInstance().apply {
                setAcceptCookie(true)
                setAcceptThirdPartyCookies(view, false)
            }
        } catch (t: Throwable) {
            AppLog.w("", t)
        }

        view.webViewClient = MainWebViewClient(this)
    }

    /**
     * Returns early for a null view, a blank URL, or a page that is neither dashboard nor settings
     * or report. isDashboardUrl also requires the current destination to be the dashboard.
     */
    internal fun applyAndroidWebPresentation(view: WebView?, url: String?) {
        if (view == null || url.isNullOrBlank()) return
        val isDashboard = isDashboardUrl(url)
        val isSettingsOrReport = isSettingsUrl(url) || isReportUrl(url)
        if (!isDashboard && !isSettingsOrReport) return

        // The ${...} blocks are Kotlin templates resolved before sending, so the page receives
        // only the chosen pieces: dashboard CSS and scripts, nav hiding for settings and report,
        // and the save monitor for settings. Page-side, the old style element with the same id is
        // removed before a new one is added, so repeated runs replace the style instead of
        // stacking copies. The observer that hides the nav is created once per page through a
        // window flag.
        val css = """
            (function () {
                if (navigator.userAgent.indexOf('RalleLix-Android/') === -1) return;
                document.documentElement.classList.add('rallelix-android-app');

                var existing = document.getElementById('rallelix-android-page-style');
                if (existing) existing.remove();

                var style = document.createElement('style');
                style.id = 'rallelix-android-page-style';
                style.textContent = `
                    ${if (isDashboard) """
                    .rallelix-android-app .brand-section,
                    .rallelix-android-app .weather-section,
                    .rallelix-android-app #settingsButton,
                    .rallelix-android-app #weeklyReportButton,
                    .rallelix-android-app #chromeExtensionGroup,
                    .rallelix-android-app #chromeExtensionDownloadLink,
                    .rallelix-android-app #extensionInstallHelpBtn,
                    .rallelix-android-app #smartAppDownloadButton,
                    .rallelix-android-app #smartAppDownloadLink,
                    .rallelix-android-app #androidAppDownloadButton,
                    .rallelix-android-app #androidAppDownloadLink,
                    .rallelix-android-app #footerDivider1,
                    .rallelix-android-app #footerDivider2,
                    .rallelix-android-app #footerDivider3,
                    .rallelix-android-app .footer-divider-extension,
                    .rallelix-android-app .footer-extension-group,
                    .rallelix-android-app .footer-extension-download,
                    .rallelix-android-app .footer-app-download,
                    .rallelix-android-app .smart-app-download,
                    .rallelix-android-app .android-app-download,
                    .rallelix-android-app [id*="extension" i],
                    .rallelix-android-app [class*="extension" i],
                    .rallelix-android-app [id*="appDownload" i],
                    .rallelix-android-app [class*="app-download" i],
                    .rallelix-android-app [href*="chrome-extension" i],
                    .rallelix-android-app [href$=".zip" i],
                    .rallelix-android-app [href$=".apk" i] {
                        display: none !important;
                    }

                    @media (max-width: 1050px) {
                        .rallelix-android-app .dashboard-header {
                            min-height: auto !important;
                            grid-template-columns: minmax(0, 1fr) !important;
                            padding: 12px 16px !important;
                        }

                        .rallelix-android-app .clock-section {
                            grid-column: 1 !important;
                            grid-row: 1 !important;
                            width: 100% !important;
                            justify-content: center !important;
                            padding: 4px 0 !important;
                        }
                    }

                    /* v1.0.21 Android WebView overflow guard
                       Fixes MVP2 dashboard metric and goal editor cards overflowing horizontally. */
                    .rallelix-android-app,
                    .rallelix-android-app body,
                    .rallelix-android-app .dashboard-app,
                    .rallelix-android-app .dashboard-grid,
                    .rallelix-android-app .dashboard-column,
                    .rallelix-android-app .dashboard-column-right,
                    .rallelix-android-app .summary-row,
                    .rallelix-android-app .metric-card,
                    .rallelix-android-app .goal-card,
                    .rallelix-android-app .goal-box,
                    .rallelix-android-app .goal-editor,
                    .rallelix-android-app .goal-editor input,
                    .rallelix-android-app .goal-editor-actions {
                        box-sizing: border-box !important;
                        max-width: 100% !important;
                        min-width: 0 !important;
                    }

                    .rallelix-android-app body,
                    .rallelix-android-app .dashboard-app {
                        width: 100% !important;
                        overflow-x: hidden !important;
                    }

                    .rallelix-android-app .dashboard-grid {
                        width: 100% !important;
                        grid-template-columns: minmax(0, 1fr) !important;
                        padding-left: 12px !important;
                        padding-right: 12px !important;
                        overflow-x: hidden !important;
                    }

                    .rallelix-android-app .summary-row {
                        width: 100% !important;
                        display: grid !important;
                        grid-template-columns: repeat(2, minmax(0, 1fr)) !important;
                        gap: 10px !important;
                        overflow-x: hidden !important;
                    }

                    .rallelix-android-app .summary-row > * {
                        min-width: 0 !important;
                    }

                    .rallelix-android-app #goalCard,
                    .rallelix-android-app .goal-card {
                        grid-column: 1 / -1 !important;
                        width: 100% !important;
                        overflow: hidden !important;
                    }

                    .rallelix-android-app .metric-card {
                        width: 100% !important;
                        overflow: hidden !important;
                        padding-left: 14px !important;
                        padding-right: 14px !important;
                    }

                    .rallelix-android-app .metric-header {
                        min-width: 0 !important;
                    }

                    .rallelix-android-app .metric-header h2 {
                        min-width: 0 !important;
                        max-width: calc(100% - 38px) !important;
                        overflow-wrap: anywhere !important;
                        word-break: keep-all !important;
                    }

                    .rallelix-android-app .metric-score-line {
                        max-width: 100% !important;
                        overflow: hidden !important;
                    }

                    .rallelix-android-app .metric-score-line strong {
                        font-size: clamp(44px, 12vw, 56px) !important;
                    }

                    .rallelix-android-app .metric-scale {
                        font-size: clamp(14px, 4vw, 17px) !important;
                    }

                    .rallelix-android-app .metric-delta-line {
                        white-space: normal !important;
                        flex-wrap: wrap !important;
                        justify-content: center !important;
                        text-align: center !important;
                        overflow-wrap: anywhere !important;
                        word-break: keep-all !important;
                    }

                    .rallelix-android-app .metric-confidence {
                        white-space: normal !important;
                        overflow-wrap: anywhere !important;
                        text-align: center !important;
                    }

                    .rallelix-android-app .goal-header,
                    .rallelix-android-app .goal-title-wrap,
                    .rallelix-android-app .goal-box,
                    .rallelix-android-app .goal-footer,
                    .rallelix-android-app .goal-editor,
                    .rallelix-android-app .goal-editor-actions {
                        width: 100% !important;
                        max-width: 100% !important;
                    }

                    .rallelix-android-app .goal-title-wrap {
                        min-width: 0 !important;
                    }

                    .rallelix-android-app .goal-title-wrap h2 {
                        min-width: 0 !important;
                        overflow-wrap: anywhere !important;
                    }

                    .rallelix-android-app .goal-editor {
                        left: 10px !important;
                        right: 10px !important;
                        width: auto !important;
                    }

                    .rallelix-android-app .goal-editor input {
                        display: block !important;
                        width: 100% !important;
                    }

                    .rallelix-android-app .goal-editor-actions {
                        display: flex !important;
                        flex-wrap: wrap !important;
                        justify-content: flex-end !important;
                    }

                    .rallelix-android-app .goal-editor-actions > span {
                        flex: 1 1 100% !important;
                        margin-right: 0 !important;
                    }

                    .rallelix-android-app .goal-editor-button {
                        flex: 0 0 auto !important;
                    }

                    @media (max-width: 430px) {
                        .rallelix-android-app .dashboard-grid {
                            padding-left: 10px !important;
                            padding-right: 10px !important;
                        }

                        .rallelix-android-app .summary-row {
                            gap: 8px !important;
                        }

                        .rallelix-android-app .metric-card {
                            padding-left: 10px !important;
                            padding-right: 10px !important;
                        }

                        .rallelix-android-app .metric-header h2 {
                            font-size: 15px !important;
                        }

                        .rallelix-android-app .score-help {
                            width: 28px !important;
                            height: 28px !important;
                            font-size: 15px !important;
                        }
                    }
                    """ else ""}
                `;
                document.head.appendChild(style);

                ${if (isDashboard) dashboardDoubleClickFreezeGuardScript() else ""}
                ${if (isDashboard) dashboardBootstrapGuardScript() else ""}
                ${if (isDashboard) dashboardHideMobileOnlyWebControlsScript() else ""}
                ${
            if (isSettingsOrReport) {
                """
                function hideInternalNavigationButtons() {
                    var labels = ['대시보드', '설정', '주간 리포트', '주간리포트'];
                    var nodes = document.querySelectorAll('a, button, [role="button"], input[type="button"], input[type="submit"]');
                    nodes.forEach(function (node) {
                        var text = (node.innerText || node.value || node.textContent || '').replace(/\s+/g, ' ').trim();
                        var href = (node.getAttribute('href') || '').toLowerCase();
                        var labelMatch = labels.indexOf(text) !== -1;
                        var hrefMatch = href.length > 0 && (
                            /(^|\/)(index\.php|settings\.php|weekly-report\.php)([?#]|$)/.test(href) ||
                            href === './' || href === '../' || href === '/mvp2' || href === '/mvp2/' ||
                            /^https?:\/\/[^/]+\/mvp2\/?([?#].*)?$/.test(href)
                        );
                        if (labelMatch || hrefMatch) {
                            node.style.setProperty('display', 'none', 'important');
                        }
                    });
                }
                hideInternalNavigationButtons();
                if (!window.__ralleLixInternalNavObserver) {
                    window.__ralleLixInternalNavObserver = new MutationObserver(hideInternalNavigationButtons);
                    window.__ralleLixInternalNavObserver.observe(document.body, { childList: true, subtree: true });
                }
                """
            } else {
                ""
            }
        }
                ${if (isSettingsUrl(url)) settingsSaveMonitorScript() else ""}
            })();
        """.trimIndent()

        // A null callback ignores the result. Only a failure to send the script is caught and
        // logged.
        try {
            view.evaluateJavascript(css, null)
        } catch (t: Throwable) {
            AppLog.w("Android WebView 전용 표시 설정 실패", t)
        }
    }

    private fun dashboardBootstrapGuardScript(): String = ""

    /**
     * Hides dashboard controls by fixed ids, by attribute selectors, and then by text, href, id or
     * class over many element types. hideNode tags each hidden element and skips body, html and
     * elements already tagged. closestBlock climbs at most seven levels to a container that looks
     * like a block; a link in an li hides the whole li. The sweep runs now, at 300 ms and at 1000
     * ms, and after DOM changes batched into one run 180 ms later. The observer watches only
     * childList, so the style and attribute changes hideNode makes do not retrigger it.
     */
    private fun dashboardHideMobileOnlyWebControlsScript(): String = """
        (function () {
            function normalizeText(value) {
                return (value || '').replace(/\s+/g, ' ').trim();
            }

            function hideNode(node) {
                if (!node || node === document.body || node === document.documentElement) return;
                if (node.getAttribute && node.getAttribute('data-rallelix-android-hidden') === '1') return;
                node.style.setProperty('display', 'none', 'important');
                if (node.setAttribute) {
                    node.setAttribute('aria-hidden', 'true');
                    node.setAttribute('data-rallelix-android-hidden', '1');
                }
            }

            function closestBlock(node) {
                var current = node;
                for (var depth = 0; current && depth < 7; depth += 1) {
                    if (!current.parentElement) return current;
                    var tag = (current.tagName || '').toLowerCase();
                    var role = current.getAttribute && (current.getAttribute('role') || '');
                    var id = (current.id || '').toLowerCase();
                    var cls = (current.className || '').toString().toLowerCase();
                    if (tag === 'section' || tag === 'article' || tag === 'nav' || tag === 'footer' || tag === 'li' || role === 'group' || role === 'button' ||
                        id.indexOf('status') !== -1 || id.indexOf('extension') !== -1 || id.indexOf('setting') !== -1 || id.indexOf('report') !== -1 ||
                        id.indexOf('download') !== -1 || id.indexOf('appdownload') !== -1 || id.indexOf('smartapp') !== -1 || id.indexOf('androidapp') !== -1 ||
                        cls.indexOf('status') !== -1 || cls.indexOf('footer-action') !== -1 || cls.indexOf('extension') !== -1 ||
                        cls.indexOf('download') !== -1 || cls.indexOf('app-download') !== -1 || cls.indexOf('smart-app') !== -1 || cls.indexOf('android-app') !== -1) {
                        return current;
                    }
                    // A top-level wrapper that is no such block holds the whole page: the node alone is hidden.
                    if (current.parentElement === document.body) break;
                    current = current.parentElement;
                }
                return node;
            }

            function hideByTextOrHref(node) {
                // A block around an item already hidden holds that item's text too; matching it would hide the whole block.
                var holdsHidden = !!(node.querySelector && node.querySelector('[data-rallelix-android-hidden="1"]'));
                var text = holdsHidden ? '' : normalizeText(node.innerText || node.value || node.textContent || '');
                var aria = normalizeText((node.getAttribute && (node.getAttribute('aria-label') || node.getAttribute('title'))) || '');
                var combined = normalizeText(text + ' ' + aria);
                var href = ((node.getAttribute && node.getAttribute('href')) || '').toLowerCase();
                var id = ((node.id || '') + '').toLowerCase();
                var cls = ((node.className || '') + '').toLowerCase();

                var isHiddenAction =
                    combined === '설정' || combined === '주간 리포트' || combined === '주간리포트' ||
                    combined.indexOf('스마트앱 다운로드') !== -1 || combined.indexOf('스마트 앱 다운로드') !== -1 ||
                    combined.indexOf('안드로이드앱 다운로드') !== -1 || combined.indexOf('안드로이드 앱 다운로드') !== -1 ||
                    combined.indexOf('스마트앱') !== -1 || combined.indexOf('스마트 앱') !== -1 ||
                    combined.indexOf('확장 설치') !== -1 || combined.indexOf('크롬용 다운로드') !== -1 || combined.indexOf('크롬 확장') !== -1 ||
                    href.indexOf('settings.php') !== -1 || href.indexOf('weekly-report.php') !== -1 ||
                    href.indexOf('chrome-extension') !== -1 || href.indexOf('.zip') !== -1 || href.indexOf('.apk') !== -1 ||
                    id.indexOf('setting') !== -1 || id.indexOf('weekly') !== -1 || id.indexOf('report') !== -1 ||
                    id.indexOf('extension') !== -1 || id.indexOf('download') !== -1 || id.indexOf('smartapp') !== -1 || id.indexOf('androidapp') !== -1 ||
                    cls.indexOf('extension') !== -1 || cls.indexOf('download') !== -1 || cls.indexOf('app-download') !== -1;

                if (isHiddenAction) {
                    hideNode(closestBlock(node));
                    return true;
                }

                var isWebStatusArea =
                    combined.indexOf('쇼츠 감지앱') !== -1 || combined.indexOf('쇼츠 감지 앱') !== -1 ||
                    ((combined.indexOf('동작') !== -1 || combined.indexOf('시간대') !== -1) &&
                     (combined.indexOf('설치') !== -1 || combined.indexOf('작동') !== -1 || combined.indexOf('감지') !== -1));

                if (isWebStatusArea) {
                    hideNode(closestBlock(node));
                    return true;
                }
                return false;
            }

            function hideDashboardOnlyItems() {
                [
                    'settingsButton', 'weeklyReportButton',
                    'chromeExtensionGroup', 'chromeExtensionDownloadLink', 'extensionInstallHelpBtn',
                    'smartAppDownloadButton', 'smartAppDownloadLink', 'androidAppDownloadButton', 'androidAppDownloadLink',
                    'extensionStatusBar', 'extensionStatusPanel', 'extensionInstallStatus', 'desktopExtensionStatus',
                    'footerDivider1', 'footerDivider2', 'footerDivider3'
                ].forEach(function (id) { hideNode(document.getElementById(id)); });

                var selectors = [
                    '[id*="extension" i]', '[class*="extension" i]',
                    '[id*="download" i]', '[class*="download" i]',
                    '[id*="appDownload" i]', '[class*="app-download" i]',
                    '[href*="chrome-extension" i]', '[href$=".zip" i]', '[href$=".apk" i]'
                ];
                selectors.forEach(function (selector) {
                    try {
                        document.querySelectorAll(selector).forEach(function (node) { hideNode(closestBlock(node)); });
                    } catch (ignore) {}
                });

                var nodes = Array.prototype.slice.call(document.querySelectorAll('a, button, [role="button"], input[type="button"], input[type="submit"], section, article, div, nav, footer, li, span, strong, small'));
                // Innermost first, so an item is hidden before the blocks around it are matched.
                nodes.reverse().forEach(hideByTextOrHref);
            }

            function scheduleHideDashboardOnlyItems() {
                if (window.__ralleLixDashboardHideTimer) return;
                window.__ralleLixDashboardHideTimer = window.setTimeout(function () {
                    window.__ralleLixDashboardHideTimer = null;
                    hideDashboardOnlyItems();
                }, 180);
            }

            hideDashboardOnlyItems();
            window.setTimeout(hideDashboardOnlyItems, 300);
            window.setTimeout(hideDashboardOnlyItems, 1000);
            if (!window.__ralleLixDashboardHideObserver && document.body) {
                window.__ralleLixDashboardHideObserver = new MutationObserver(scheduleHideDashboardOnlyItems);
                window.__ralleLixDashboardHideObserver.observe(document.body, { childList: true, subtree: true });
            }
        })();
    """

    /**
     * Installed once per page through a window flag. On the recovery-code and goal areas it
     * cancels dblclick and selectstart, and cancels a second touchend within 420 ms of the
     * previous one. Example: taps at 0 and 300 ms cancel the second tap and reset lastTapAt, so a
     * third tap at 500 ms counts as a first tap. lastTapAt is shared by all guarded elements. The
     * added style turns off text selection and the long-press callout there.
     */
    private fun dashboardDoubleClickFreezeGuardScript(): String = """
        if (!window.__ralleLixDoubleClickFreezeGuardInstalled) {
            window.__ralleLixDoubleClickFreezeGuardInstalled = true;
            var lastTapAt = 0;
            var guardedSelector = '#recoveryCodeSection, #recoveryCode, #goalCard, .goal-card, .goal-box, .goal-title-wrap, .goal-editor';

            function isGuardedTarget(target) {
                return !!(target && target.closest && target.closest(guardedSelector));
            }

            function stopDoubleAction(event) {
                if (!isGuardedTarget(event && event.target)) return;
                event.preventDefault();
                event.stopPropagation();
                if (event.stopImmediatePropagation) event.stopImmediatePropagation();
                return false;
            }

            document.addEventListener('dblclick', stopDoubleAction, true);
            document.addEventListener('selectstart', function (event) {
                if (isGuardedTarget(event && event.target)) stopDoubleAction(event);
            }, true);

            document.addEventListener('touchend', function (event) {
                if (!isGuardedTarget(event && event.target)) return;
                var now = Date.now();
                if (now - lastTapAt <= 420) {
                    lastTapAt = 0;
                    stopDoubleAction(event);
                } else {
                    lastTapAt = now;
                }
            }, { passive: false, capture: true });

            var style = document.createElement('style');
            style.id = 'rallelix-android-double-click-freeze-guard-style';
            style.textContent = '#recoveryCodeSection,#recoveryCode,#goalCard,.goal-card,.goal-box{-webkit-user-select:none!important;user-select:none!important;-webkit-touch-callout:none!important;touch-action:manipulation!important;}';
            document.head.appendChild(style);
        }
    """.trimIndent()

    /**
     * Installed once per page through a window flag. Input or change events on form fields report
     * the page as dirty. A save is presumed after a submit, after a click on a button whose text
     * contains "save" or "apply" (checked at 900 ms and 2000 ms), or 200 ms after a successful
     * fetch or XHR whose URL contains settings, save or config. So one save can report several
     * times. __ralleLixNativeSaveSettings clicks the first matching save button, else submits the
     * first form, and returns whether it did either.
     */
    private fun settingsSaveMonitorScript(): String = """
        if (!window.__ralleLixSettingsSaveMonitor) {
            window.__ralleLixSettingsSaveMonitor = true;
            window.__ralleLixSettingsDirty = false;

            function notifyDirtyChanged(dirty) {
                if (window.__ralleLixSettingsMonitorDisabled) return;
                window.__ralleLixSettingsDirty = !!dirty;
                try {
                    if (window.RalleLixBridge && window.RalleLixBridge.onSettingsDirtyChanged) {
                        window.RalleLixBridge.onSettingsDirtyChanged(!!dirty);
                    }
                } catch (ignore) {}
            }

            function notifySettingsSaved() {
                notifyDirtyChanged(false);
                try {
                    if (window.RalleLixBridge && window.RalleLixBridge.onSettingsSaved) {
                        window.RalleLixBridge.onSettingsSaved();
                    }
                } catch (ignore) {}
            }

            function isSettingsRequest(value) {
                var target = String(value || '').toLowerCase();
                return target.indexOf('settings') !== -1 ||
                    target.indexOf('save') !== -1 ||
                    target.indexOf('config') !== -1;
            }

            function markDirtyFromEvent(event) {
                if (window.__ralleLixSettingsMonitorDisabled) return;
                var target = event && event.target;
                if (!target) return;
                if (target.matches && target.matches('input, select, textarea')) notifyDirtyChanged(true);
            }

            document.addEventListener('input', markDirtyFromEvent, true);
            document.addEventListener('change', markDirtyFromEvent, true);

            document.addEventListener('submit', function () {
                setTimeout(notifySettingsSaved, 900);
                setTimeout(notifySettingsSaved, 2000);
            }, true);

            document.addEventListener('click', function (event) {
                var node = event.target && event.target.closest ? event.target.closest('button, input[type="submit"], a') : null;
                if (!node) return;
                var text = (node.innerText || node.value || node.textContent || '').replace(/\s+/g, ' ').trim();
                if (text.indexOf('저장') !== -1 || text.indexOf('적용') !== -1) {
                    setTimeout(notifySettingsSaved, 900);
                    setTimeout(notifySettingsSaved, 2000);
                }
            }, true);

            window.__ralleLixNativeSaveSettings = function () {
                var candidates = Array.prototype.slice.call(
                    document.querySelectorAll('button, input[type="submit"], input[type="button"], a[role="button"]')
                );
                var saveButton = candidates.find(function (node) {
                    var text = (node.innerText || node.value || node.textContent || '').replace(/\s+/g, ' ').trim();
                    return text.indexOf('설정 저장') !== -1 || text === '저장' || text.indexOf('저장하기') !== -1 || text === '적용';
                });
                if (saveButton) {
                    saveButton.click();
                    return true;
                }
                var form = document.querySelector('form');
                if (form) {
                    if (form.requestSubmit) form.requestSubmit(); else form.submit();
                    return true;
                }
                return false;
            };

            if (window.fetch && !window.__ralleLixFetchWrapped) {
                window.__ralleLixFetchWrapped = true;
                var originalFetch = window.fetch;
                window.fetch = function () {
                    var args = arguments;
                    return originalFetch.apply(this, args).then(function (response) {
                        if (response && response.ok && isSettingsRequest(args[0])) {
                            setTimeout(notifySettingsSaved, 200);
                        }
                        return response;
                    });
                };
            }

            if (window.XMLHttpRequest && !window.__ralleLixXhrWrapped) {
                window.__ralleLixXhrWrapped = true;
                var originalOpen = XMLHttpRequest.prototype.open;
                XMLHttpRequest.prototype.open = function (method, url) {
                    this.__ralleLixUrl = url;
                    this.addEventListener('load', function () {
                        if (this.status >= 200 && this.status < 300 && isSettingsRequest(this.__ralleLixUrl)) {
                            setTimeout(notifySettingsSaved, 200);
                        }
                    });
                    return originalOpen.apply(this, arguments);
                };
            }

            notifyDirtyChanged(false);
        }
    """.trimIndent()

    /**
     * Returns false unless the current destination is the dashboard, so a dashboard page open
     * under another tab gets no dashboard treatment.
     */
    internal fun isDashboardUrl(url: String?): Boolean {
        if (currentDestination != "dashboard" || url.isNullOrBlank()) return false
        val path = normalizedPath(url)
        return path == "" || path == ""
    }

    /**
     * Only the URL path is compared, so a query or fragment does not matter. A path of
     * /a/settings.php with ?tab=1 still matches.
     */
    internal fun isSettingsUrl(url: String?): Boolean {
        return normalizedPath(url).endsWith("/settings.php")
    }

    private fun isReportUrl(url: String?): Boolean {
        return normalizedPath(url).endsWith("/weekly-report.php")
    }

    /**
     * Returns an empty string for a null or blank URL, an unparsable URL, or a URL without a path,
     * so callers never see null.
     */
    private fun normalizedPath(url: String?): String {
        if (url.isNullOrBlank()) return ""
        return try {
            Uri.parse(url).path.orEmpty()
        } catch (_: Throwable) {
            ""
        }
    }

    /**
     * The selection listener's result decides whether the tab becomes selected. requestNavigate
     * returns false while the unsaved dialog is shown, which keeps the settings tab highlighted.
     * Reselecting the current tab navigates to it again.
     */
    private fun setupNavigation() {
        binding.bottomNavigation.setOnItemSelectedListener { item ->
            if (suppressBottomNavigationCallback) true else navigateFromBottomNavigation(item.itemId)
        }
        binding.bottomNavigation.setOnItemReselectedListener { item ->
            if (!suppressBottomNavigationCallback) navigateFromBottomNavigation(item.itemId)
        }
    }

    /**
     * An unknown menu id returns false, so the bar refuses that selection.
     */
    private fun navigateFromBottomNavigation(itemId: Int): Boolean {
        val destination = when (itemId) {
            R.id.nav_dashboard -> "dashboard"
            R.id.nav_settings -> "settings"
            R.id.nav_report -> "report"
            R.id.nav_admin -> "admin"
            else -> return false
        }
        return requestNavigate(destination)
    }

    /**
     * The refresh runs in a lifecycle coroutine, so leaving the activity cancels it. The
     * connection button opens onboarding without finishing this activity, so back returns here.
     */
    private fun setupActions() {
        binding.accessibilityButton.setOnClickListener { openAccessibilitySettings() }
        binding.refreshButton.setOnClickListener {
            lifecycleScope.launch { MainActivitySyncHelpers.refreshFromServer(this@MainActivity) }
        }
        binding.connectionButton.setOnClickListener {
            startActivity(Intent(this, OnboardingActivity::class.java))
        }
    }

    /**
     * During a discard, requests are swallowed but reported as accepted. The prompt appears only
     * when leaving a dirty settings page outside the bypass window. Example: dirty settings plus a
     * dashboard tap shows the dialog and returns false, and the dialog's choice later calls
     * navigateNow with forceLink = true.
     */
    private fun requestNavigate(destination: String, forceLink: Boolean = false): Boolean {
        if (discardNavigationInProgress) return true
        if (currentDestination == "settings" && destination != "settings" && settingsPageDirty && !isUnsavedNavigationBypassed()) {
            showUnsavedSettingsDialog { navigateNow(destination, forceLink = true) }
            // The tab stays on settings while the dialog asks; navigateNow selects the new one.
            return false
        }
        navigateNow(destination, forceLink)
        return true
    }

    /**
     * True for UNSAVED_NAVIGATION_BYPASS_MS after a discard starts. elapsedRealtime keeps counting
     * through sleep and is not moved by wall-clock changes.
     */
    internal fun isUnsavedNavigationBypassed(): Boolean {
        return SystemClock.elapsedRealtime() < unsavedNavigationBypassUntilElapsed
    }

    /**
     * With no view it shows an error and leaves currentDestination unchanged. Otherwise it records
     * the destination before loading, so scripts injected when the page loads already see the new
     * value. Leaving settings drops the dirty flag. The load runs in a coroutine with the view
     * captured now.
     */
    private fun navigateNow(destination: String, forceLink: Boolean = false) {
        val view = webView
        if (view == null) {
            showWebError("웹 화면을 열 수 없습니다. Android System WebView 상태를 확인해 주세요.")
            return
        }

        currentDestination = destination
        if (destination != "settings") settingsPageDirty = false

        lifecycleScope.launch {
            MainActivitySyncHelpers.loadDestination(
                activity = this@MainActivity,
                destination = destination,
                view = view,
                forceLink = forceLink
            )
        }
    }

    /**
     * Three choices. Save-and-move stores onProceed and asks the page to save, and the move
     * happens only when the page reports the save. Move-without-saving discards the edits and then
     * proceeds. Cancel just closes, leaving everything as it was.
     */
    internal fun showUnsavedSettingsDialog(onProceed: () -> Unit) {
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.unsaved_settings_title)
            .setMessage(R.string.unsaved_settings_message)
            .setPositiveButton(R.string.save_and_move) { _, _ ->
                pendingAfterSettingsSave = onProceed
                triggerWebSettingsSave()
            }
            .setNegativeButton(R.string.move_without_saving, null)
            .setNeutralButton(R.string.cancel, null)
            .show()

        // Buttons exist only after show(). Replacing the click listener also replaces the dialog's
        // automatic dismissal, hence the explicit dismiss().
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setOnClickListener {
            dialog.dismiss()
            discardUnsavedSettingsThenProceed(onProceed)
        }
    }

    /**
     * The flag blocks re-entry and new navigations. The pending save and queued sync are dropped,
     * and the bypass window starts. The running page is then stopped and told to stop reporting
     * edits. The held navigation runs from one of two delayed callbacks after the WebView is
     * rebuilt, or from the backup callback alone.
     */
    private fun discardUnsavedSettingsThenProceed(onProceed: () -> Unit) {
        if (discardNavigationInProgress) return

        discardNavigationInProgress = true
        pendingAfterSettingsSave = null
        settingsSaveSyncJob?.cancel()
        settingsPageDirty = false
        unsavedNavigationBypassUntilElapsed = SystemClock.elapsedRealtime() + UNSAVED_NAVIGATION_BYPASS_MS

        val oldView = webView
        // Both callbacks are posted to the main thread, so this plain local is enough to let only
        // the first one proceed.
        var proceeded = false
        // Runs at most once, whichever of the two delayed callbacks fires first.
        fun proceedAfterDiscard(reason: String) {
            if (proceeded) return
            proceeded = true
            settingsPageDirty = false
            pendingAfterSettingsSave = null
            discardNavigationInProgress = false
            binding.webProgress.visibility = View.GONE

            AppLog.w("미저장 설정 폐기 후 이동 실행: $reason")
            // Posted callbacks can run after the activity started finishing, so the navigation is
            // skipped then. A failure inside it is logged and not rethrown.
            if (!isFinishing && !isDestroyed) {
                try { onProceed() } catch (t: Throwable) { AppLog.w("미저장 설정 폐기 후 이동 실패", t) }
            }
        }

        try {
            oldView?.stopLoading()
            binding.webProgress.visibility = View.GONE
            // The script switches off the save monitor, clears the page's dirty flag, removes any
            // beforeunload handler, blurs the focused field, tags forms and reports not-dirty
            // through the bridge. Its return value is not read.
            oldView?.evaluateJavascript(
                """
                (function () {
                    try { window.__ralleLixSettingsMonitorDisabled = true; } catch (e) {}
                    try { window.__ralleLixSettingsDirty = false; } catch (e) {}
                    try { window.__ralleLixSettingsDiscarding = true; } catch (e) {}
                    try { window.onbeforeunload = null; } catch (e) {}
                    try {
                        if (document.activeElement && document.activeElement.blur) document.activeElement.blur();
                    } catch (e) {}
                    try {
                        var forms = Array.prototype.slice.call(document.querySelectorAll('form'));
                        forms.forEach(function (form) {
                            form.setAttribute('data-rallelix-discarding', '1');
                            form.setAttribute('data-rallelix-clean', '1');
                        });
                    } catch (e) {}
                    try {
                        if (window.RalleLixBridge && window.RalleLixBridge.onSettingsDirtyChanged) {
                            window.RalleLixBridge.onSettingsDirtyChanged(false);
                        }
                    } catch (e) {}
                    return 'discard-ready';
                })();
                """.trimIndent(),
                null
            )
        } catch (t: Throwable) {
            AppLog.w("미저장 설정 폐기 JS 정리 실패", t)
        }

        // The rebuild throws away the edited page and its history. onProceed then reads the new
        // webView, so the move loads into the fresh view.
        binding.root.postDelayed(
            {
                recreateWebViewAfterSettingsDiscard()
                proceedAfterDiscard("primary-recreated")
            },
            DISCARD_NAVIGATION_DELAY_MS
        )

        // Proceeds without a rebuild only if the primary callback has not already done so. Until
        // one of the two runs, discardNavigationInProgress stays true.
        binding.root.postDelayed(
            { proceedAfterDiscard("fallback") },
            DISCARD_NAVIGATION_FALLBACK_DELAY_MS
        )
    }

    /**
     * webView is null during teardown, so nothing reads a view being destroyed. The new view gets
     * the same setup as at startup, including a fresh bridge and client. If it cannot be created,
     * an error text is shown and webView stays null.
     */
    private fun recreateWebViewAfterSettingsDiscard() {
        val oldView = webView
        webView = null
        try {
            oldView?.apply {
                removeJavascriptInterface(WEB_BRIDGE_NAME)
                stopLoading()
                webViewClient = WebViewClient()
                binding.webContainer.removeView(this)
                removeAllViews()
                destroy()
            }
        } catch (t: Throwable) {
            AppLog.w("", t)
        }

        webView = try {
            WebView(this).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                configureWebView(this)
                binding.webContainer.addView(this, 0)
            }
        } catch (t: Throwable) {
            AppLog.e("", t)
            null
        }

        if (webView == null) {
            showWebError("웹 화면을 다시 만들 수 없습니다. 앱을 재실행해 주세요.")
        } else {
            binding.webErrorText.visibility = View.GONE
        }
    }

    /**
     * With no view, the held navigation is dropped silently. Otherwise the page's save function is
     * called. Its result arrives JSON-encoded, so success is the text "true".
     */
    private fun triggerWebSettingsSave() {
        val view = webView
        if (view == null) {
            pendingAfterSettingsSave = null
            return
        }

        view.evaluateJavascript(
            "(function(){return !!(window.__ralleLixNativeSaveSettings && window.__ralleLixNativeSaveSettings());})();"
        ) { result ->
            if (result != "true") {
                pendingAfterSettingsSave = null
                Snackbar.make(binding.root, R.string.settings_save_button_not_found, Snackbar.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Every method posts to the UI thread before touching activity state, because page script
     * calls them on a background thread.
     */
    private inner class SettingsSaveBridge {
        @JavascriptInterface
        fun onSettingsDirtyChanged(dirty: Boolean) {
            runOnUiThread {
                // During a discard, late input events from the old page must not mark the
                // discarded form dirty again.
                if (discardNavigationInProgress && dirty) return@runOnUiThread
                settingsPageDirty = dirty
            }
        }

        @JavascriptInterface
        fun onSettingsSaved() {
            runOnUiThread {
                settingsPageDirty = false
                requestSettingsSyncAfterWebSave()
                if (pendingAfterSettingsSave != null) completePendingSettingsNavigation()
            }
        }
    }

    /**
     * Taking and clearing the held navigation first makes it run once even if saves keep being
     * reported. The zero-delay sync replaces the delayed one just requested by onSettingsSaved,
     * and the move follows after 800 ms.
     */
    internal fun completePendingSettingsNavigation() {
        val afterSave = pendingAfterSettingsSave ?: return
        pendingAfterSettingsSave = null
        settingsPageDirty = false
        requestSettingsSyncAfterWebSave(0L)
        binding.root.postDelayed({ afterSave() }, SETTINGS_NAVIGATION_AFTER_SAVE_DELAY_MS)
    }

    /**
     * Cancel-then-launch keeps at most one pending sync. The fully qualified call targets the
     * package-level function of the same name; an unqualified call would resolve to this member
     * and recurse.
     */
    internal fun requestSettingsSyncAfterWebSave(delayMillis: Long = SETTINGS_SAVE_SYNC_DELAY_MS) {
        settingsSaveSyncJob?.cancel()
        settingsSaveSyncJob = lifecycleScope.launch { kr.co.rallelix.app.requestSettingsSyncAfterWebSave(delayMillis, this@MainActivity) }
    }

    /**
     * Posts two checks on the view itself. Each check works on the view it was posted with and
     * first confirms that view still shows the dashboard.
     */
    internal fun scheduleDashboardBootstrapVerification(view: WebView?) {
        if (view == null) return
        view.postDelayed({ verifyDashboardBootstrap(view) }, DASHBOARD_BOOTSTRAP_CHECK_DELAY_MS)
        view.postDelayed({ verifyDashboardBootstrap(view) }, DASHBOARD_BOOTSTRAP_RETRY_CHECK_DELAY_MS)
    }

    /**
     * Reads the recovery-code element's text, or 'missing' when the element is absent. Outcomes: a
     * passing value resets the retry count and hides the error; a failing value with retries left
     * reloads the dashboard with a new session link; a failing value with none left shows the
     * error. With a limit of two, three failed checks in a row give two reloads and then the
     * error.
     */
    private fun verifyDashboardBootstrap(view: WebView) {
        // Stops when the view has left the dashboard, or when the current destination is no longer
        // dashboard.
        if (!isDashboardUrl(view.url)) return
        try {
            view.evaluateJavascript(
                """
                (function () {
                    var el = document.getElementById('recoveryCode');
                    if (!el) return 'missing';
                    return (el.textContent || '').replace(/\s+/g, ' ').trim();
                })();
                """.trimIndent()
            ) { result ->
                val value = (result ?: "")
                    .trim()
                    .replace("", " ")
                    .replace("\\\"", "\"")
                val failed = value.isBlank() || value == "missing" || value.contains("") || value.contains("") || value.contains("") || value.contains("")
                val ok = Regex("").containsMatchIn(value)

                // A passing result wins even if it also matched a failure test.
                if (ok) {
                    dashboardBootstrapRetryCount = 0
                    binding.webErrorText.visibility = View.GONE
                    return@evaluateJavascript
                }

                if (failed && dashboardBootstrapRetryCount < DASHBOARD_BOOTSTRAP_MAX_RETRY) {
                    dashboardBootstrapRetryCount += 1
                    // Clearing the link flag together with forceLink makes the reload link the web
                    // session again, not just reload the page.
                    webSessionLinked = false
                    navigateNow("dashboard", forceLink = true)
                    return@evaluateJavascript
                }

                // A value that neither passes nor fails leaves everything as it is.
                if (failed) {
                    webSessionLinked = false
                    showWebError(
                        """
                        MVP2 웹 세션은 열렸지만 대시보드 사용자 정보 연결이 완료되지 않았습니다.

                        회복코드가 BR-0000-0000 기본값으로 남는 것을 방지하기 위해 대시보드 표시를 중단했습니다.
                        서버의 /mvp2/connect.php, web-link/ticket, bootstrap 세션 연결을 확인해 주세요.
                        """.trimIndent()
                    )
                }
            }
        } catch (t: Throwable) {
            AppLog.w("대시보드 bootstrap 검증 실패", t)
        }
    }

    /**
     * Three states: service off (or the check threw), which shows a warning and the settings
     * button; on inside the schedule, which shows running; on outside the schedule, which shows
     * inactive plus the next start. A next-start description D is shown as " (D)"; with none, no
     * suffix is added.
     */
    internal fun updateAccessibilityBanner() {
        val enabled = try { AccessibilityUtil.isEnabled(this) } catch (_: Throwable) { false }
        if (!enabled) {
            binding.serviceStatusText.text = getString(R.string.service_not_running)
            binding.accessibilityButton.visibility = View.VISIBLE
            binding.serviceBanner.setBackgroundResource(R.drawable.bg_status_warning)
            return
        }

        if (latestSettings.isScheduleActive()) {
            binding.serviceStatusText.text = getString(R.string.service_running)
            binding.accessibilityButton.visibility = View.GONE
            binding.serviceBanner.setBackgroundResource(R.drawable.bg_status_enabled)
        } else {
            val nextStart = latestSettings.nextScheduleStartDescription()
            val suffix = nextStart?.let { " ($it)" }.orEmpty()
            binding.serviceStatusText.text = getString(R.string.service_outside_schedule, suffix)
            binding.accessibilityButton.visibility = View.GONE
            binding.serviceBanner.setBackgroundResource(R.drawable.bg_status_inactive)
        }
    }

    /**
     * Some devices have no screen for this intent. Then the failure is logged and a snackbar is
     * shown instead of crashing.
     */
    private fun openAccessibilitySettings() {
        try {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        } catch (e: ActivityNotFoundException) {
            AppLog.e("접근성 설정 화면을 열 수 없음", e)
            Snackbar.make(binding.root, "접근성 설정 화면을 열 수 없습니다.", Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * Hides the progress bar and shows the message, but leaves the WebView as it is. A successful
     * WebView setup or rebuild, or a passing dashboard check, hides the text again.
     */
    internal fun showWebError(message: String) {
        binding.webProgress.visibility = View.GONE
        binding.webErrorText.text = message
        binding.webErrorText.visibility = View.VISIBLE
    }
}
