/*
 * Waits for the given delay, then retries settings sync until the repository reports true. On
 * success it refreshes the accessibility banner; after the last failed attempt it logs and shows a
 * snackbar.
 */
package kr.co.rallelix.app

import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.delay
import kr.co.rallelix.app.util.AppLog

internal suspend fun requestSettingsSyncAfterWebSave(delayMillis: Long, activity: MainActivity) {
    delay(delayMillis)
    var lastError: Throwable? = null
    // Up to three attempts, backing off 700 ms, then 1400 ms between them
    repeat(MainActivity.SETTINGS_SYNC_RETRY_COUNT) { attempt ->
        val result = activity.app.settingsRepository.sync()
        // A success that carries false counts as a failed attempt, the same as an exception.
        if (result.isSuccess && result.getOrNull() == true) {
            activity.updateAccessibilityBanner()
            return
        }
        lastError = result.exceptionOrNull()
        // There is no wait after the final attempt.
        if (attempt < MainActivity.SETTINGS_SYNC_RETRY_COUNT - 1) delay(MainActivity.SETTINGS_SYNC_RETRY_DELAY_MS * (attempt + 1))
    }
    AppLog.w("웹 설정 저장 후 감지 서비스 동기화 실패", lastError)
    Snackbar.make(
        activity.binding.root,
        R.string.settings_sync_to_service_failed,
        Snackbar.LENGTH_LONG
    ).show()
}
