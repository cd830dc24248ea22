/*
 * Background job that uploads pending events through the app's event repository. A failed result
 * asks WorkManager to retry.
 */
package kr.co.rallelix.app.worker

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import kr.co.rallelix.app.RalleLixApp
import kr.co.rallelix.app.util.AppLog

class EventUploadWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // If the context is not RalleLixApp, the job fails permanently without retry, because the
        // repository is reached through it.
        val app = applicationContext as? RalleLixApp ?: run {
            AppLog.e("EventUploadWorker Application 타입 오류")
            return Result.failure()
        }
        val repository = app.eventRepository
        return repository.uploadPending().fold(
            onSuccess = { Result.success() },
            onFailure = {
                AppLog.w("이벤트 전송 실패", it)
                Result.retry()
            },
        )
    }
}
