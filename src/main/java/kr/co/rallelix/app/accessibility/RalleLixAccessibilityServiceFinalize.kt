/*
 * Hides the overlay first, then finalizes the session with the given action.
 */
package kr.co.rallelix.app.accessibility

internal suspend fun RalleLixAccessibilityService.finalizeAfterHide(action: String) {
    overlay.hide()
    finalizeSession(action, false)
}
