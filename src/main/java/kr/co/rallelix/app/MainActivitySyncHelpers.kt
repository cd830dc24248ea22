package kr.co.rallelix.app

import android.webkit.WebView
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kr.co.rallelix.app.util.AppLog

/**
 * Glue only: MainActivity hands its coroutine work here so the work itself can live in the
 * top-level files that read the activity's internal state.
 */
internal object MainActivitySyncHelpers {
    /**
     * Both loops run in the caller's scope, so repeatOnLifecycle cancels them together when the
     * activity stops and restarts them together when it starts again.
     */
    suspend fun observeSettingsStatus(activity: MainActivity) {
        coroutineScope {
            launch { activity.collectSettingsStatus() }
            launch { activity.pollAccessibilityBanner() }
        }
    }

    suspend fun loadDestination(activity: MainActivity, destination: String, view: WebView, forceLink: Boolean) {
        activity.navigateNowCore(forceLink, destination, view)
    }

    suspend fun refreshFromServer(activity: MainActivity) {
        syncSettingsFromActions(activity)
    }
}

/**
 * The short delay lets the first page load start before the network sync competes with it. A
 * failure is only logged because the periodic worker syncs again later.
 */
internal suspend fun syncSettingsOnLaunch(activity: MainActivity) {
    rememberCurrentAccountOnCreate(activity)
    delay(MainActivity.INITIAL_SETTINGS_SYNC_DELAY_MS)
    activity.app.settingsRepository.syncIfStale()
        .onSuccess { synced -> if (synced) activity.updateAccessibilityBanner() }
        .onFailure { AppLog.w("앱 시작 시 설정 동기화 실패", it) }
}
