/*
 * Copies each settings emission into latestSettings, then refreshes the accessibility banner.
 */
package kr.co.rallelix.app

import kotlinx.coroutines.flow.collectLatest

internal suspend fun MainActivity.collectSettingsStatus() {
    app.settingsStore.settingsFlow.collectLatest {
        latestSettings = it
        updateAccessibilityBanner()
    }
}
