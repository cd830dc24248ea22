/*
 * Holds app-wide objects as lazy properties, so each is built on first access and then shared;
 * both repositories reuse the same SettingsStore and ApiClient. At startup it installs crash
 * reporting first, then queues periodic sync scheduling.
 */
package kr.co.rallelix.app

import android.app.Application
import android.os.Handler
import android.os.Looper
import kr.co.rallelix.app.data.AppDatabase
import kr.co.rallelix.app.data.SettingsStore
import kr.co.rallelix.app.network.ApiClient
import kr.co.rallelix.app.repository.EventRepository
import kr.co.rallelix.app.repository.SettingsRepository
import kr.co.rallelix.app.util.AppLog
import kr.co.rallelix.app.util.CrashReporter
import kr.co.rallelix.app.worker.SyncScheduler

class RalleLixApp : Application() {
    val settingsStore: SettingsStore by lazy { SettingsStore(applicationContext) }
    val apiClient: ApiClient by lazy { ApiClient() }
    val settingsRepository: SettingsRepository by lazy {
        SettingsRepository(settingsStore, apiClient)
    }
    val eventRepository: EventRepository by lazy {
        // The database is opened only when eventRepository is first read, not at app start.
        val db = AppDatabase.get(applicationContext)
        EventRepository(
            db.eventDao(),
            settingsStore,
            apiClient
        )
    }

    override fun onCreate() {
        super.onCreate()
        CrashReporter.install(this)
        // Posted to the main looper, so scheduling runs after onCreate returns; a false result is
        // only logged here.
        Handler(Looper.getMainLooper()).post {
            val scheduled = SyncScheduler.schedulePeriodic(this)
            if (!scheduled) {
                AppLog.w("주기 동기화 등록이 지연되었습니다. 앱 복귀 시 다시 시도합니다.")
            }
        }
    }
}
