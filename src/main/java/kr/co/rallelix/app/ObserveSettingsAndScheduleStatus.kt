package kr.co.rallelix.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

internal fun CoroutineScope.observeSettingsAndScheduleStatus(activity: MainActivity) {
    launch {
        // collectLatest cancels work for an older snapshot when a newer one arrives; null
        // snapshots are skipped, leaving the web view and banner unchanged.
        activity.app.settingsRepository.observeSettings().collectLatest { snapshot ->
            if (snapshot == null) return@collectLatest
            activity.webView?.let { webView ->
                if (activity.pageLoaded) {
                    activity.pushSettingsToWeb(webView, snapshot, reloadIfMissing = true)
                } else {
                    // Before the page loads, the snapshot is held in webPushState instead; a later
                    // snapshot overwrites it.
                    activity.webPushState = snapshot
                }
            }
            activity.updateAccessibilityBanner()
        }
    }
    launch {
        activity.app.settingsRepository.observeScheduleStatus().collectLatest { status ->
            val hasAny = status != null && (
                status.activeImmediately ||
                    !status.scheduledAt.isNullOrEmpty() ||
                    !status.finishAt.isNullOrEmpty()
                )
            // A null status hides the banner, and the text falls back to the pending string.
            activity.binding.scheduleBanner.visibility =
                if (hasAny) android.view.View.VISIBLE else android.view.View.GONE
            activity.binding.scheduleText.text = status?.let(::formatScheduleBanner)
                ?: activity.getString(R.string.schedule_banner_pending)
        }
    }
}
