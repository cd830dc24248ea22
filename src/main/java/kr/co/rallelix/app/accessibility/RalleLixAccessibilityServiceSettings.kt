/*
 * Stores newly received remote settings before reconciling, so reconcileSettings sees the new
 * values.
 */
package kr.co.rallelix.app.accessibility

import kr.co.rallelix.app.data.RemoteSettings

internal suspend fun RalleLixAccessibilityService.onRemoteSettings(settings: RemoteSettings) {
    this.settings = settings
    reconcileSettings()
}
