/*
 * Drives OnboardingActivity under Robolectric against the app's real API client and settings
 * store. Each test starts from the cleared app that freshApp returns and opens the screen through
 * open(), which waits until the screen's first status has settled. It then clicks buttons or types
 * a recovery code and checks the status text, which buttons are enabled and what settingsStore
 * holds. The account-creation test also checks the WorkManager jobs. tearDown cancels the screens'
 * coroutines and waits for a last store edit, so that no late reply changes the store during the
 * next test.
 */
package kr.co.rallelix.app

import android.content.Context
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.work.WorkManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kr.co.rallelix.app.start.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class OnboardingActivityTest {
    /**
     * Replaced in each setUp, because freshApp clears the process-wide store and database that
     * earlier tests wrote.
     */
    private lateinit var app: RalleLixApp

    @Before
    fun setUp() {
        app = freshApp()
    }

    @After
    fun tearDown() = drainApp(app)

    /**
     * Small view lookups on the activity: status is the connection status text, input is the
     * recovery-code field, and button finds any view by id so its isEnabled state can be checked
     * or it can be clicked.
     */
    private val OnboardingActivity.status get() = findViewById<TextView>(R.id.connectionStatus).text.toString()
    private val OnboardingActivity.input get() = findViewById<TextView>(R.id.recoveryCodeInput)
    private fun OnboardingActivity.button(id: Int) = findViewById<View>(id)

    /** Opens onboarding and waits until its check of the stored connection and the restore have answered. */
    private fun open(): ActivityController<OnboardingActivity> {
        val controller = Robolectric.buildActivity(OnboardingActivity::class.java).setup()
        // These are the statuses the screen can end its start-up check with: a live connection, a
        // code restored for this device, or an ignored legacy code. The strings are resolved once
        // here so the settle condition can compare them as plain text.
        val done = setOf(R.string.connected_status, R.string.recovery_code_restored, R.string.legacy_recovery_code_ignored)
            .map { app.getString(it) }
        AndroidHost.settle { controller.get().status in done }
        return controller
    }

    /**
     * Reads the first value of connectedFlow, so the answer reflects what is stored right now
     * rather than what the screen shows.
     */
    private fun connected() = runBlocking { app.settingsStore.connectedFlow.first() }

    /** The token as written to the DataStore file, read through the store's own DataStore. */
    @Suppress("UNCHECKED_CAST")
    private fun rawStoredToken(): String? = runBlocking {
        // Looks up, by reflection, the top-level function in SettingsStoreKt that takes a Context
        // and returns a DataStore. Because it is a top-level function it is static, so it is
        // invoked with a null receiver. The test then reads the raw device_token preference,
        // bypassing whatever the store does to the value before writing it.
        val getter = Class.forName("kr.co.rallelix.app.data.SettingsStoreKt").declaredMethods
            .first { it.parameterTypes.contentEquals(arrayOf(Context::class.java)) && DataStore::class.java.isAssignableFrom(it.returnType) }
            .apply { isAccessible = true }
        (getter.invoke(null, app) as DataStore<Preferences>).data.first()[stringPreferencesKey("device_token")]
    }

    @Test
    fun createAccountShowsServerCodeKeepsTokenEncryptedAndStartsSync() {
        val work = WorkManager.getInstance(app)
        // Runs the app's own start-up scheduling before the work below is cleared.
        AndroidHost.settle { true } // the app's own start-up scheduling runs first, then is cleared
        // Cancelling and then pruning leaves WorkManager empty, so the unique-work checks at the
        // end only see jobs that the account creation enqueued.
        work.cancelAllWork().result.get()
        work.pruneWork().result.get()
        val activity = open().get()

        activity.button(R.id.createAccountButton).performClick()
        // This is checked straight after the click, before the looper runs, while the create
        // request is still in flight.
        assertFalse("busy: no second request", activity.button(R.id.connectButton).isEnabled)
        AndroidHost.settle { activity.button(R.id.openWebButton).isEnabled }

        // Once openWebButton is enabled, the input field holds the code the server issued, for
        // example SG-1234-5678.
        val code = activity.input.text.toString()
        assertTrue(code, code.matches(Regex("SG-\\d{4}-\\d{4}")))
        assertEquals(activity.getString(R.string.new_account_complete, code), activity.status)
        assertFalse(activity.button(R.id.createAccountButton).isEnabled)
        assertTrue(activity.button(R.id.connectButton).isEnabled)
        AndroidHost.settle { activity.getString(R.string.recovery_code_created) in activity.shownTexts() }
        runBlocking {
            assertEquals(code, app.settingsStore.recoveryCode())
            val token = app.settingsStore.deviceToken()
            assertTrue(connected())
            app.apiClient.fetchSettings(token) // the stored token is the one MVP2 issued
            val raw = rawStoredToken().orEmpty()
            assertTrue(raw.isNotBlank())
            // Holds only if the stored bytes differ from the token the client uses. A non-blank
            // raw value that does not contain the token shows that the store transforms the token
            // before writing it.
            assertFalse("token stored in plain text", raw.contains(token))
        }
        assertTrue(work.getWorkInfosForUniqueWork("rallelix_periodic_settings").get().isNotEmpty())
        assertTrue(work.getWorkInfosForUniqueWork("rallelix_immediate_settings").get().isNotEmpty())
    }

    @Test
    fun connectWithCodeNormalisesTypedCodeAndRefusesBadOnes() {
        // The account is made by the client directly and is not linked to this device, so the only
        // way this device connects to it is by typing its code.
        val code = newServerAccount(app)
        val activity = open().get()
        // Types the text, clicks connect, and waits until the button is enabled again, which marks
        // the end of the request.
        fun submit(typed: String) {
            activity.input.text = typed
            activity.button(R.id.connectButton).performClick()
            AndroidHost.settle { activity.button(R.id.connectButton).isEnabled }
        }

        // Three digits in the second group, so the code is rejected before any request is sent.
        submit("SG-1234-567")
        assertEquals("회복코드는 SG-0000-0000 형식의 숫자 8자리여야 합니다.", activity.status)
        // A well-formed code that is expected to be unregistered. It falls back to SG-0000-0001
        // only in case the new account happened to draw SG-0000-0000.
        submit("SG-0000-0000".takeIf { it != code } ?: "SG-0000-0001")
        assertEquals("등록되지 않은 회복코드입니다.", activity.status)
        assertFalse(connected())
        assertFalse(activity.button(R.id.openWebButton).isEnabled)

        // For a code SG-1234-5678, substring(3, 7) is "1234". Adding 0xFEE0 maps each ASCII digit
        // to its Unicode full-width form, so '1' (U+0031) becomes U+FF11.
        val fullWidth = code.substring(3, 7).map { it + 0xFEE0 }.joinToString("")
        submit(" sg $fullWidth－ ${code.substring(8)} ")
        assertEquals(activity.getString(R.string.connected_status), activity.status)
        assertEquals(code, activity.input.text.toString())
        assertTrue(connected())
        assertEquals(code, runBlocking { app.settingsStore.recoveryCode() })
        assertTrue(activity.button(R.id.openWebButton).isEnabled)
        assertFalse(activity.button(R.id.createAccountButton).isEnabled)
    }

    @Test
    fun openingWithLiveConnectionShowsItsCode() {
        // Registers this device through the repository before the screen opens, so the screen's
        // start-up check finds a connection that the server accepts.
        val code = runBlocking { app.settingsRepository.createNewAccount().getOrThrow() }
        val activity = open().get()

        assertEquals(activity.getString(R.string.connected_status), activity.status)
        assertEquals(code, activity.input.text.toString())
        assertFalse(activity.button(R.id.createAccountButton).isEnabled)
        assertTrue(activity.button(R.id.openWebButton).isEnabled)
        assertTrue(connected())
    }

    @Test
    fun openingWithDeadConnectionClearsItAndRestoresThisDevicesCode() {
        // The server account is tied to this device's restore key, so the server can later hand
        // its code back to this device.
        val remembered = newServerAccount(app, restoreKey = app.settingsStore.restoreKey())
        // Stores a code and token that the server never issued, so connected() turns true even
        // though the connection is dead.
        runBlocking { app.settingsStore.saveRegistration("SG-1111-2222", "0123456789abcdef", "{}") }
        assertTrue(connected())
        val activity = open().get()

        // The screen's check rejects the stored token, clears it, and restores the account
        // remembered for the restore key instead of reconnecting.
        assertEquals(activity.getString(R.string.recovery_code_restored), activity.status)
        assertEquals(remembered, activity.input.text.toString())
        assertFalse(connected())
        assertEquals("", runBlocking { app.settingsStore.deviceToken() })
        assertFalse(activity.button(R.id.openWebButton).isEnabled)
        assertTrue(activity.button(R.id.createAccountButton).isEnabled)
    }

    @Test
    fun accessibilityStatusFollowsSettingOnResumeAndButtonOpensSettings() {
        // The setting is a colon-separated list. This app's service is second, after another
        // package's entry.
        setAccessibilityServices(app, "com.example.other/.Service:$RALLELIX_A11Y_SERVICE")
        val controller = open()
        val activity = controller.get()
        val statusView = activity.findViewById<TextView>(R.id.accessibilityStatus)
        assertEquals(activity.getString(R.string.accessibility_enabled), statusView.text.toString())

        // Same class name under another package is not this app's service.
        setAccessibilityServices(app, "com.example.other/kr.co.rallelix.app.accessibility.RalleLixAccessibilityService")
        // Pausing and then resuming makes the activity read the setting again; the text is not
        // updated while the activity is still resumed.
        controller.pause().resume()
        assertEquals(activity.getString(R.string.accessibility_disabled), statusView.text.toString())

        activity.button(R.id.accessibilityButton).performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }
}
