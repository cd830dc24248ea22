package kr.co.rallelix.app

import kotlinx.coroutines.runBlocking
import kr.co.rallelix.app.data.AppDatabase
import kr.co.rallelix.app.start.AndroidHost
import org.robolectric.RuntimeEnvironment

/**
 * Starts each test on a device with no connection and no queued events: Robolectric gives every
 * test a new Application, but the DataStore and the Room database are process-wide and keep what
 * earlier tests wrote.
 */
fun freshApp(): RalleLixApp {
    AndroidHost.prepare()
    val app = RuntimeEnvironment.getApplication() as RalleLixApp
    runBlocking {
        app.settingsStore.clearConnection()
        val dao = AppDatabase.get(app).eventDao()
        dao.delete(dao.pending(Int.MAX_VALUE).map { it.eventUuid })
    }
    return app
}
