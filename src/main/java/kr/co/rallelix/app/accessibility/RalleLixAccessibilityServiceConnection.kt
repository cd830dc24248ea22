/*
 * Acts only when the connection state actually flips: connecting clears the session, overlay and
 * stored active session, while disconnecting hides the overlay and finalizes with
 * device_disconnected.
 */
package kr.co.rallelix.app.accessibility

internal suspend fun RalleLixAccessibilityService.onConnectionChanged(connected: Boolean) {
    if (connected == this.connected) return
    this.connected = connected
    if (connected) {
        session = null
        overlay.hide()
        app.settingsStore.saveActiveSession(null)
    } else {
        overlay.hide()
        finalizeSession("device_disconnected", false)
    }
}
