/*
 * Resolves a destination to a URL, loads it into the given WebView, and syncs the bottom
 * navigation tab. Once webSessionLinked is true, non-forced calls use the direct URL. Otherwise
 * the linked URL is fetched and the flag is set. Any failure clears the flag, shows an error and
 * returns before anything is loaded.
 */
package kr.co.rallelix.app

import android.view.View
import android.webkit.WebView
import kr.co.rallelix.app.util.AppLog

internal suspend fun MainActivity.navigateNowCore(force: Boolean, destination: String, targetWebView: WebView) {
    val url = try {
        if (!force && webSessionLinked) linker.directUrl(destination)
        else linker.linkedUrl(destination).also { webSessionLinked = true; if (destination == "dashboard") dashboardBootstrapRetryCount = 0 }
    } catch (e: Exception) {
        // Clearing the flag makes the next call fetch a linked URL again instead of using a direct
        // one.
        webSessionLinked = false
        AppLog.w("MVP2 웹 세션 연결 실패", e)
        showWebError("MVP2 웹 세션 연결에 실패했습니다.\n\n대시보드를 직접 열면 회복코드가 BR-0000-0000으로 표시될 수 있어 차단했습니다.\n인터넷 연결과 /mvp2/api/index.php?action=web-link/ticket 서버 패치를 확인한 뒤 새로고침해 주세요.")
        return
    }
    binding.webErrorText.visibility = View.GONE
    binding.webProgress.visibility = View.VISIBLE
    // Loading is posted to the WebView's queue, and stopLoading first cancels any page still in
    // flight.
    targetWebView.post {
        runCatching { targetWebView.stopLoading(); targetWebView.loadUrl(url) }
            .onFailure { AppLog.w("WebView 페이지 이동 실패", it) }
    }
    // Hide the progress bar after a while even if the page never reports completion.
    binding.root.postDelayed({ if (!isFinishing && !isDestroyed) binding.webProgress.visibility = View.GONE }, MainActivity.WEB_LOAD_PROGRESS_TIMEOUT_MS)
    // Any destination not listed here, including dashboard, maps to the dashboard tab.
    val menuId = when (destination) { "report" -> R.id.nav_report; "settings" -> R.id.nav_settings; "admin" -> R.id.nav_admin; else -> R.id.nav_dashboard }
    if (binding.bottomNavigation.selectedItemId != menuId) {
        // Sync the selected tab without triggering another navigation.
        suppressBottomNavigationCallback = true
        try { binding.bottomNavigation.menu.findItem(menuId).isChecked = true } finally { suppressBottomNavigationCallback = false }
    }
}
