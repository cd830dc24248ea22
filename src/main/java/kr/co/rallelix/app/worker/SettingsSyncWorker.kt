/*
 * Background job that syncs settings through the app's settings repository. Success maps to
 * success, and any failure maps to a WorkManager retry.
 */
package kr.co.rallelix.app.worker

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import kr.co.rallelix.app.RalleLixApp
import kr.co.rallelix.app.util.AppLog

class SettingsSyncWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // A wrong Application type returns failure rather than retry, since retrying cannot change
        // the context type.
        val app = applicationContext as? RalleLixApp ?: run {
            AppLog.e("SettingsSyncWorker Application 타입 오류")
            return Result.failure()
        }
        val repository = app.settingsRepository
        return repository.sync().fold(
            onSuccess = { Result.success() },
            onFailure = {
                AppLog.w("설정 동기화 실패", it)
                Result.retry()
            },
        )
    }
}
