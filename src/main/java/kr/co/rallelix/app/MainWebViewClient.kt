/*
 * Drives the main WebView's progress bar and post-load hooks, and routes link clicks. A page start
 * shows the progress bar. A page finish hides it, applies the presentation, schedules dashboard
 * verification, and on settings pages clears the dirty flag and requests a sync. A click that
 * leaves a dirty settings page prompts first, and the deferred proceed action either loads an
 * internal link or opens an external one.
 */
package kr.co.rallelix.app

import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.Locale
import kr.co.rallelix.app.util.AppLog

internal class MainWebViewClient(
    private val activity: MainActivity,
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        activity.binding.webProgress.visibility = View.VISIBLE
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        activity.binding.webProgress.visibility = View.GONE
        activity.applyAndroidWebPresentation(view, url)
        if (activity.isDashboardUrl(url)) activity.scheduleDashboardBootstrapVerification(view)
        if (activity.isSettingsUrl(url)) {
            activity.settingsPageDirty = false
            activity.requestSettingsSyncAfterWebSave(250L)
            // A navigation held back until the settings were saved resumes once the settings page
            // has finished loading.
            if (activity.pendingAfterSettingsSave != null) activity.completePendingSettingsNavigation()
        }
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        // Only main-frame errors are logged; subresource failures are ignored.
        if (request?.isForMainFrame == true) AppLog.w("WebView 로딩 오류: ${error?.description}")
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val uri = request?.url ?: return false
        val host = uri.host.orEmpty().lowercase(Locale.ROOT)
        // Links on the service's own domain stay in the WebView; everything else opens externally.
        val internal = host == "service.example" || host.endsWith(".service.example")
        val proceed: () -> Unit = {
            if (internal) {
                view?.loadUrl(uri.toString())
            } else {
                runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
                    .onFailure { AppLog.w("외부 링크 열기 실패", it) }
            }
        }
        // Returning true cancels this load; proceed is handed to the dialog, which decides whether
        // it runs.
        if (activity.currentDestination == "settings" && activity.settingsPageDirty && !activity.isSettingsUrl(uri.toString()) && !activity.isUnsavedNavigationBypassed()) {
            activity.showUnsavedSettingsDialog(proceed)
            return true
        }
        // Returning false lets the WebView load internal links itself.
        if (internal) return false
        proceed()
        return true
    }
}
