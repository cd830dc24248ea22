/*
 * Registers the settings-sync and event-upload workers with WorkManager, both as 15-minute
 * periodic jobs and as one-off runs, all gated on a connected network. Each entry point catches
 * any Throwable, logs it and returns false. Callers therefore learn of a scheduling failure from
 * the Boolean result rather than from an exception.
 */
package kr.co.rallelix.app.worker

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

import kr.co.rallelix.app.util.AppLog

object SyncScheduler {
    /**
     * These are unique work names. Reusing a name lets WorkManager update, replace or keep the
     * earlier request instead of adding a duplicate.
     */
    private const val PERIODIC_SETTINGS = "rallelix_periodic_settings"
    private const val PERIODIC_EVENTS = "rallelix_periodic_events"
    private const val IMMEDIATE_SETTINGS = "rallelix_immediate_settings"
    private const val IMMEDIATE_EVENTS = "rallelix_immediate_events"

    /**
     * Every request here shares this constraint, so no worker starts until the device reports a
     * connected network.
     */
    private val networkConstraint = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    /**
     * UPDATE keeps an already enqueued periodic job under the same name and applies the new
     * request to it. Calling this repeatedly therefore does not stack copies.
     */
    fun schedulePeriodic(context: Context): Boolean {
        return try {
            val manager = WorkManager.getInstance(context.applicationContext)
            manager.enqueueUniquePeriodicWork(
                PERIODIC_SETTINGS,
                ExistingPeriodicWorkPolicy.UPDATE,
                PeriodicWorkRequestBuilder<SettingsSyncWorker>(15, TimeUnit.MINUTES)
                    .setConstraints(networkConstraint)
                    .build(),
            )
            // If this second call throws after the first succeeded, the settings job stays
            // registered while the method still returns false.
            manager.enqueueUniquePeriodicWork(
                PERIODIC_EVENTS,
                ExistingPeriodicWorkPolicy.UPDATE,
                PeriodicWorkRequestBuilder<EventUploadWorker>(15, TimeUnit.MINUTES)
                    .setConstraints(networkConstraint)
                    .build(),
            )
            true
        } catch (e: Throwable) {
            AppLog.e("주기 WorkManager 등록 실패", e)
            false
        }
    }

    /**
     * REPLACE cancels a pending or running immediate settings sync and enqueues this one, so the
     * latest request wins.
     */
    fun enqueueImmediateSettings(context: Context): Boolean {
        return try {
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                IMMEDIATE_SETTINGS,
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<SettingsSyncWorker>().setConstraints(networkConstraint).build(),
            )
            true
        } catch (e: Throwable) {
            AppLog.e("설정 즉시 동기화 등록 실패", e)
            false
        }
    }

    /**
     * KEEP leaves an unfinished immediate upload in place and ignores this request, so repeated
     * calls collapse into one run.
     */
    fun enqueueImmediateEvents(context: Context): Boolean {
        return try {
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                IMMEDIATE_EVENTS,
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<EventUploadWorker>().setConstraints(networkConstraint).build(),
            )
            true
        } catch (e: Throwable) {
            AppLog.e("이벤트 즉시 전송 등록 실패", e)
            false
        }
    }
}
