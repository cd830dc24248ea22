/*
 * Drives SettingsRepository, EventRepository, ApiClient and WebSessionLinker against the server at
 * the app's configured URLs, then checks what each leaves in the settings store.
 * postServerSettings changes a token's server-side settings. Saving a registration with
 * bogus-token is how tests make the server refuse the device. Tests that remove the
 * AndroidKeyStore provider reinstall it in finally so later tests keep a working key store.
 */
package kr.co.rallelix.app.repository

import java.security.Security
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kr.co.rallelix.app.RalleLixApp
import kr.co.rallelix.app.data.AppDatabase
import kr.co.rallelix.app.freshApp
import kr.co.rallelix.app.postServerSettings
import kr.co.rallelix.app.network.ApiClient
import kr.co.rallelix.app.network.ApiException
import kr.co.rallelix.app.network.UploadResult
import kr.co.rallelix.app.web.WebSessionLinker
import kr.co.rallelix.stubs.keystore.AndroidKeyStoreStandIn
import org.json.JSONObject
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

/** Linking, syncing and uploading against the MVP2 stand-in at the app's real URLs. */
@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    private lateinit var app: RalleLixApp
    private val store get() = app.settingsStore
    private val repo get() = app.settingsRepository

    @Before
    fun setUp() {
        app = freshApp()
    }

    @Test
    fun normalizeRecoveryCodeAcceptsLooseFormsAndRejectsWrongDigitCounts() {
        listOf(
            "SG-1234-5678", "sg 1234 5678", "１２３４－５６７８", "ＳＧ１２３４５６７８", "SG–1234—5678", " 12345678 ", "Sg-1234-5678",
        ).forEach { assertEquals(it, "SG-1234-5678", SettingsRepository.normalizeRecoveryCode(it)) }
        // Seven or nine digits, letters in place of digits, an empty string, or a prefix other
        // than SG all give null.
        listOf("SG-1234-567", "SG-1234-56789", "", "SG-ABCD-EFGH", "XX-1234-5678").forEach {
            assertNull(it, SettingsRepository.normalizeRecoveryCode(it))
        }
    }

    @Test
    fun newAccountIsStoredAndFoundAgainByTheRestoreKey() = runBlocking<Unit> {
        // createNewAccount gets a code from the server and also registers the device with it.
        // Afterwards the store is connected, with config version 1.
        val code = repo.createNewAccount().getOrThrow()
        assertTrue(code, Regex("^SG-\\d{4}-\\d{4}$").matches(code))
        assertEquals(code, store.recoveryCode())
        assertTrue(store.connectedFlow.first())
        assertEquals(1, store.currentSettings().configVersion)

        // After clearing, the account is found again from the device's restore key. The code is
        // kept as pending until register runs.
        store.clearConnection()
        assertEquals(code, repo.restoreRecoveryCode().getOrThrow())
        assertEquals(code, store.recoveryCode()) // kept as the pending code, not yet connected
        assertFalse(store.connectedFlow.first())

        // register normalizes its input, so the spaced form links the same account.
        assertTrue(repo.register(code.replace("-", " ")).isSuccess)
        assertTrue(store.connectedFlow.first())
        assertEquals(code, store.recoveryCode())
    }

    @Test
    fun registerFailsWithTheServersMessageOrOnAMalformedCode() = runBlocking<Unit> {
        // An unknown but well-formed code reaches the server. The ApiException carries the
        // server's message, HTTP status and error code.
        val unknown = repo.register("SG-0000-0001").exceptionOrNull() as ApiException
        assertEquals("등록되지 않은 회복코드입니다.", unknown.message)
        assertEquals(404, unknown.statusCode)
        assertEquals("RECOVERY_CODE_NOT_FOUND", unknown.apiCode)
        // A malformed code fails with IllegalStateException and leaves the store unconnected and
        // without a code.
        assertTrue(repo.register("SG-12").exceptionOrNull() is IllegalStateException)
        assertFalse(store.connectedFlow.first())
        assertEquals("", store.recoveryCode())
    }

    @Test
    fun newAccountWhoseTokenCannotBeStoredKeepsItsCode() = runBlocking<Unit> {
        // Once the key store fails, the account exists on the server but its token cannot be
        // saved. The failure carries the code so it is not lost.
        Security.removeProvider(AndroidKeyStoreStandIn.NAME) // the device's key store fails
        val error = try {
            repo.createNewAccount().exceptionOrNull()
        } finally {
            AndroidKeyStoreStandIn.install()
        }
        assertTrue(error.toString(), error is PendingRecoveryCodeException)
        val code = (error as PendingRecoveryCodeException).recoveryCode
        assertEquals(code, store.recoveryCode())
        assertFalse(store.connectedFlow.first())
        // With encryption working again, register gets a new token for the kept code.
        assertTrue(repo.register(code).isSuccess) // the kept code links the device afterwards
        assertTrue(store.connectedFlow.first())
    }

    @Test
    fun syncStoresTheServersSettingsOnlyWhenConnectedAndStale() = runBlocking<Unit> {
        // Before any account exists, sync and verify report false instead of failing.
        assertEquals(false, repo.sync().getOrThrow())
        assertEquals(false, repo.verifyCurrentMvp2Connection().getOrThrow())

        repo.createNewAccount().getOrThrow()
        val token = store.deviceToken()
        postServerSettings(token, """{"timer":{"limit_seconds":120}}""")
        // The registration counts as a fresh sync, so syncIfStale skips and the server's 120 is
        // not fetched yet. maxAgeMillis 0 forces the fetch.
        assertEquals(false, repo.syncIfStale().getOrThrow()) // just registered: fresh
        assertEquals(60, store.currentSettings().timer.limitSeconds)
        assertEquals(true, repo.syncIfStale(maxAgeMillis = 0).getOrThrow())
        assertEquals(120, store.currentSettings().timer.limitSeconds)
        // Posting settings moved the server's config version from 1 to 2.
        assertEquals(2, store.currentSettings().configVersion)

        postServerSettings(token, """{"timer":{"limit_seconds":300}}""")
        // verifyCurrentMvp2Connection also stores the settings it fetches, as the 300 shows.
        assertEquals(true, repo.verifyCurrentMvp2Connection().getOrThrow())
        assertEquals(300, store.currentSettings().timer.limitSeconds)
        assertEquals(true, repo.sync().getOrThrow())

        // With a token the server refuses, verify returns a 401 ApiException and sync returns a
        // failure.
        store.saveRegistration(store.recoveryCode(), "bogus-token", "{}")
        assertEquals(401, (repo.verifyCurrentMvp2Connection().exceptionOrNull() as ApiException).statusCode)
        assertTrue(repo.sync().isFailure)
    }

    @Test
    fun uploadPendingSendsOldestFirstInBatchesOfTwoHundred() = runBlocking<Unit> {
        val events = app.eventRepository
        // 201 events is one more than a batch of 200, so exactly one should remain after a single
        // upload.
        repeat(201) { events.enqueue("s", "tiktok", "session_end", it, 60, 0) }
        // The newest row is captured before uploading because it is the one expected to stay
        // queued.
        val newest = AppDatabase.get(app).eventDao().pending(201).last()
        // Without a token, the upload reports zeros and keeps every row rather than failing.
        assertEquals(UploadResult(0, 0, 0, 0), events.uploadPending().getOrThrow()) // no token: nothing sent
        assertEquals(201, events.pendingCount())

        repo.createNewAccount().getOrThrow()
        // One call sends a single batch: the oldest 200 go and only the newest remains.
        assertEquals(UploadResult(200, 0, 0, 200), events.uploadPending().getOrThrow())
        assertEquals(listOf(newest), AppDatabase.get(app).eventDao().pending(10))

        // A refused batch stays queued. (Kept small: after refusing a ~50 KB body unread, the
        // stand-in's JDK HttpsServer stalls the next request on that connection for 20 s.)
        store.saveRegistration(store.recoveryCode(), "bogus-token", "{}")
        // The refused upload fails with 401, and the one remaining row stays queued.
        assertEquals(401, (events.uploadPending().exceptionOrNull() as ApiException).statusCode)
        assertEquals(1, events.pendingCount())
    }

    @Test
    fun apiClientErrorsAndRestoreKeyFormat() = runBlocking<Unit> {
        val api = ApiClient()
        // fetchSettings throws instead of returning a Result, so the server's message, status and
        // code are read from the exception.
        val refused = assertThrows(ApiException::class.java) { runBlocking { api.fetchSettings("bogus-token") } }
        assertEquals("기기 인증이 필요합니다.", refused.message)
        assertEquals(401, refused.statusCode)
        assertEquals("INVALID_TOKEN", refused.apiCode)

        // The server would find these keys; the app must not send them.
        val upper = "AB".repeat(32)
        val short = "ab".repeat(31)
        api.createNewAccount("device-1", upper, "test", "1.0.35")
        api.createNewAccount("device-2", short, "test", "1.0.35")
        // restoreRecoveryCode gives null for upper-case and 62-character keys, even though
        // accounts exist under them, so it does not pass such keys to the server.
        assertNull(api.restoreRecoveryCode(upper))
        assertNull(api.restoreRecoveryCode(short))
        val good = "cd".repeat(32)
        val code = api.createNewAccount("device-3", good, "test", "1.0.35").recoveryCode
        assertEquals(code, api.restoreRecoveryCode(good))
        // A well-formed key with no account also gives null.
        assertNull(api.restoreRecoveryCode("ef".repeat(32)))
    }

    @Test
    fun webSessionLinkNeedsATokenAndFallsBackToTheDashboard() = runBlocking<Unit> {
        val linker = WebSessionLinker(store, app.apiClient)
        // Without a device token, linkedUrl throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { runBlocking { linker.linkedUrl("report") } }

        repo.createNewAccount().getOrThrow()
        val report = linker.linkedUrl("report")
        assertTrue(report, report.startsWith("https://www.service.example/mvp2/connect.php?ticket="))
        // The target name maps to a URL-encoded redirect path, and an unknown name falls back to
        // the root path.
        assertTrue(report, report.endsWith("&redirect=%2Fweekly-report.php"))
        val unknown = linker.linkedUrl("nowhere")
        assertTrue(unknown, unknown.endsWith("&redirect=%2F"))
        assertNotEquals(report, linker.linkedUrl("report")) // a new one-time ticket each time

        // With a token the server refuses, linkedUrl also ends in IllegalStateException, not
        // ApiException.
        store.saveRegistration(store.recoveryCode(), "bogus-token", "{}")
        assertThrows(IllegalStateException::class.java) { runBlocking { linker.linkedUrl("report") } }
    }
}
