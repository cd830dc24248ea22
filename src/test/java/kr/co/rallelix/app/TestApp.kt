package kr.co.rallelix.app

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kr.co.rallelix.app.data.AppDatabase
import kr.co.rallelix.app.start.AndroidHost
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.json.JSONObject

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

/**
 * DataStore runs an edit's transform in the caller's context, for the screens and the service the
 * main looper, whose queue Robolectric clears after each test: an edit left queued would block a
 * runBlocking edit on the main thread, and every later test's freshApp(). The test's screens stop
 * their coroutines, so no late network reply edits the store during the next test, and a last edit
 * is waited for off the main thread.
 */
fun drainApp(app: RalleLixApp) {
    val monitor = ActivityLifecycleMonitorRegistry.getInstance()
    Stage.values().flatMap { monitor.getActivitiesInStage(it) }.forEach { (it as? ComponentActivity)?.lifecycleScope?.cancel() }
    offMain { app.settingsStore.saveActiveSession(null) }
}

/** Store edits from a test wait off the main thread while the looper runs (see [drainApp]). */
fun <T> offMain(block: suspend () -> T): T {
    val result = AtomicReference<Result<T>>()
    thread { result.set(runCatching { runBlocking { block() } }) }
    AndroidHost.settle { result.get() != null }
    return result.get().getOrThrow()
}

/**
 * Robolectric's default network lacks INTERNET and VALIDATED, so WorkManager's CONNECTED
 * constraint is never met until the device is given a validated connection; callbacks already
 * registered are told of it.
 */
fun RalleLixApp.goOnline() {
    val connectivity = getSystemService(ConnectivityManager::class.java)
    val online = ShadowNetworkCapabilities.newInstance()
    shadowOf(online).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
    shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, online) }
}

/** The web settings page's save on the MVP2 stand-in, as a change made on the server; returns the new settings. */
fun postServerSettings(token: String, body: String): JSONObject {
    val connection = URL("https://www.service.example/mvp2/api/index.php?action=settings").openConnection() as HttpURLConnection
    try {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("X-RalleLix-Token", token)
        connection.outputStream.use { it.write(body.toByteArray()) }
        check(connection.responseCode == 200) { "server refused the settings: ${connection.responseCode}" }
        return JSONObject(connection.inputStream.bufferedReader().use { it.readText() }).getJSONObject("data")
    } finally {
        connection.disconnect()
    }
}

internal const val RALLELIX_A11Y_SERVICE = "kr.co.rallelix.app/.accessibility.RalleLixAccessibilityService"

/** Every text shown in the activity's window, Snackbars included. */
internal fun Activity.shownTexts(): List<String> {
    fun collect(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { collect(view.getChildAt(it)) }
        else -> emptyList()
    }
    return collect(window.decorView)
}

internal fun setAccessibilityServices(app: RalleLixApp, value: String) {
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, value)
}

/** A new account on MVP2 made through the app's own client, not linked to this device. */
internal fun newServerAccount(app: RalleLixApp, restoreKey: String = ""): String = runBlocking {
    app.apiClient.createNewAccount(UUID.randomUUID().toString(), restoreKey, "other phone", "1.0.35").recoveryCode
}
