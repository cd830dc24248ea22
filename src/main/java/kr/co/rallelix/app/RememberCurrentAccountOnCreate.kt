/*
 * Registers the current account for reinstall recovery, logging a failure as a warning instead of
 * throwing.
 */
package kr.co.rallelix.app

import kr.co.rallelix.app.util.AppLog

internal suspend fun rememberCurrentAccountOnCreate(activity: MainActivity) {
    activity.app.settingsRepository.rememberCurrentAccount().onFailure { error ->
        AppLog.w("재설치 복원용 회복코드 등록 실패", error)
    }
}
