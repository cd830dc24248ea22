/*
 * Checks what the app keeps on the device. It covers the TokenVault text format and its result on
 * bad input, the event DAO's order and deletion, and how the settings store's registration,
 * pending recovery code, last-exit records and clearConnection reset one another. It also checks
 * the restore key derived from ANDROID_ID. One test removes the AndroidKeyStore provider to make
 * encryption fail, then reinstalls it in a finally block so later tests in the same JVM still have
 * a working key store.
 */
package kr.co.rallelix.app.data

import android.provider.Settings
import java.security.Security
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kr.co.rallelix.app.RalleLixApp
import kr.co.rallelix.app.freshApp
import kr.co.rallelix.app.security.TokenVault
import kr.co.rallelix.app.util.StableDeviceIdentity
import kr.co.rallelix.stubs.keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the app keeps on the device: the protected token, the event queue, the preferences, the restore key. */
@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private lateinit var app: RalleLixApp
    /**
     * This is a getter, not a stored value, so it always reads the app created for the current
     * test.
     */
    private val store get() = app.settingsStore

    @Before
    fun setUp() {
        app = freshApp()
    }

    @Test
    fun tokenVaultRoundTripsAndReadsAnythingUnreadableAsNoToken() {
        val vault = TokenVault()
        val token = "0123456789abcdef0123456789abcdef"
        val stored = vault.encrypt(token)
        // The stored text carries a v1: prefix and must never contain the token in clear.
        assertTrue(stored.startsWith("v1:"))
        assertFalse(stored.contains(token))
        assertNotEquals(stored, vault.encrypt(token)) // a fresh IV each time
        assertEquals(token, vault.decrypt(stored))
        assertEquals(token, TokenVault().decrypt(stored)) // another instance, same device key

        // Changing one character of the body gives text that still decodes, so decrypt must reject
        // altered data, not only bad encoding.
        val body = stored.removePrefix("v1:")
        val flipped = body.substring(0, 20) + (if (body[20] == 'A') 'B' else 'A') + body.substring(21)
        // Every unreadable input must give the empty string, never an exception. This includes
        // null, blank text, a plain token, a bare prefix, undecodable characters, a too-short body
        // and a truncated value.
        listOf(null, "", "   ", "garbage", token, "v1:", "v1:%%%", "v1:AAAA", "v1:$flipped", stored.dropLast(4)).forEach {
            assertEquals("decrypt($it)", "", vault.decrypt(it))
        }
    }

    @Test
    fun eventQueueIsOldestFirstBoundedAndDeletesOnlyTheGivenRows() = runBlocking<Unit> {
        val dao = AppDatabase.get(app).eventDao()
        // Inserted newest-time first: the queue keeps insertion order.
        val events = (1..4).map { EventEntity("e$it", "s", "tiktok", "session_end", "2024-05-0${9 - it}T00:00:00Z", it, 60, 0, null, "{}") }
        events.forEach { dao.insert(it) }
        assertEquals(events.take(3), dao.pending(3))
        // An id with no row is ignored. Only e1 and e3 are removed, and e2 and e4 stay in order.
        dao.delete(listOf("e1", "e3", "unknown"))
        assertEquals(listOf(events[1], events[3]), dao.pending(10))
        assertEquals(2, dao.count())
    }

    @Test
    fun pendingRecoveryCodeDropsTheConnectionButKeepsTheCode() = runBlocking<Unit> {
        val uuid = store.deviceUuid()
        // The settings JSON is stored with the registration, so currentSettings reflects limit 300
        // at once.
        store.saveRegistration("SG-1111-2222", "token-1", """{"config_version":4,"timer":{"limit_seconds":300}}""")
        assertTrue(store.connectedFlow.first())
        assertEquals("token-1", store.deviceToken())
        assertEquals(300, store.currentSettings().timer.limitSeconds)

        // A pending code is one not yet linked. The token, the last sync time and the stored
        // settings are expected to reset, so nothing from the old link stays in use, while the
        // code is kept for a later register.
        store.savePendingRecoveryCode("SG-3333-4444")
        assertFalse(store.connectedFlow.first())
        assertEquals("", store.deviceToken())
        assertEquals("SG-3333-4444", store.recoveryCode())
        assertEquals(0L, store.lastSyncAt())
        assertEquals(60, store.currentSettings().timer.limitSeconds)
        assertEquals(uuid, store.deviceUuid())
    }

    @Test
    fun lastExitIsKeptPerSiteAndClearConnectionForgetsTheAccount() = runBlocking<Unit> {
        val uuid = store.deviceUuid()
        store.saveRegistration("SG-1111-2222", "token-1", "{}")
        store.saveActiveSession("""{"session_uuid":"x"}""")
        // Records are kept per site. A later save for the same site replaces the earlier one
        // whole, so tiktok's count of 2 is gone after a save that gives no count and defaults to
        // 0.
        store.saveLastExit("tiktok", "exit", 1_000, 2)
        store.saveLastExit("youtube_shorts", "continue", 2_000)
        store.saveLastExit("tiktok", "auto_exit", 3_000)
        assertEquals(LastExit("auto_exit", 3_000, 0), store.lastExit("tiktok"))
        assertEquals(LastExit("continue", 2_000, 0), store.lastExit("youtube_shorts"))
        assertNull(store.lastExit("naver_clip"))

        // clearConnection is expected to wipe the token, the code, the active session, the last
        // exits and the sync time together.
        store.clearConnection()
        assertFalse(store.connectedFlow.first())
        assertEquals("", store.deviceToken())
        assertEquals("", store.recoveryCode())
        assertNull(store.activeSessionJson())
        assertNull(store.lastExit("tiktok"))
        assertEquals(0L, store.lastSyncAt())
        assertEquals(uuid, store.deviceUuid()) // the device keeps its identifier
    }

    @Test
    fun registrationIsRefusedWholeWhenTheTokenCannotBeProtected() = runBlocking<Unit> {
        store.saveRegistration("SG-1111-2222", "token-1", """{"config_version":4}""")
        // The device's key store becomes unavailable (the host's stand-in provider is taken away).
        Security.removeProvider(AndroidKeyStoreStandIn.NAME)
        // The provider is reinstalled in finally, so a failed assertion cannot leave later tests
        // without a key store.
        try {
            assertThrows(IllegalArgumentException::class.java) {
                runBlocking { store.saveRegistration("SG-5555-6666", "token-2", """{"config_version":9}""") }
            }
        } finally {
            AndroidKeyStoreStandIn.install()
        }
        // All three values come from the first registration, so nothing from the second one was
        // written once its token could not be encrypted.
        assertEquals("SG-1111-2222", store.recoveryCode())
        assertEquals("token-1", store.deviceToken())
        assertEquals(4, store.currentSettings().configVersion)
    }

    @Test
    fun restoreKeyIsStableLowercaseHexAndFollowsTheDevice() {
        val resolver = app.contentResolver
        // ANDROID_ID is set explicitly so the key comes from a known input. The regex requires
        // exactly 64 lowercase hex characters.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708")
        val key = StableDeviceIdentity.restoreKey(app)
        assertTrue(key, Regex("^[a-f0-9]{64}$").matches(key))
        assertEquals(key, StableDeviceIdentity.restoreKey(app))
        assertEquals(key, store.restoreKey())
        // Changing ANDROID_ID changes the key, so the key follows that value rather than being
        // made once and kept.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "ffff000011112222")
        assertNotEquals(key, StableDeviceIdentity.restoreKey(app))
    }
}
