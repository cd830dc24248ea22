/*
 * Refreshes the accessibility banner at a fixed interval until its coroutine is cancelled.
 */
package kr.co.rallelix.app

import kotlinx.coroutines.delay

internal suspend fun MainActivity.pollAccessibilityBanner() {
    while (true) {
        updateAccessibilityBanner()
        delay(MainActivity.SERVICE_STATUS_REFRESH_MS)
    }
}
