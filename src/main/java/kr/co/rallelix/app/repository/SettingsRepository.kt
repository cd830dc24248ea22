/*
 * Sets up a device account and keeps its settings in sync, moving data between the local
 * SettingsStore and the remote ApiClient and returning each outcome as a Result. Creating a new
 * account or entering a recovery code yields a device token and settings JSON, which are saved
 * together through saveRegistration. Later calls read that token and recovery code back from the
 * store to fetch settings or to send the code again along with the store's restore key. The
 * restore key also lets restoreRecoveryCode ask the server for a code to keep as pending. A
 * recovery code typed by the user goes through normalizeRecoveryCode before it is used.
 */
package kr.co.rallelix.app.repository

import kr.co.rallelix.app.BuildConfig
import kr.co.rallelix.app.data.SettingsStore
import kr.co.rallelix.app.network.ApiClient
import kr.co.rallelix.app.network.NewAccountResult
import kr.co.rallelix.app.network.RegistrationResult
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

class SettingsRepository(
    private val store: SettingsStore,
    private val api: ApiClient
) {
    suspend fun createNewAccount(): Result<String> = runCatching {
        // Set only once the server has created the account, so the catch block can tell whether a
        // recovery code now exists that must not be lost.
        var createdAccount: NewAccountResult? = null
        try {
            val deviceUuid = store.deviceUuid()
            val deviceName = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}".trim()
            val restoreKey = store.restoreKey()
            val account = api.createNewAccount(
                deviceUuid = deviceUuid,
                restoreKey = restoreKey,
                deviceName = deviceName,
                appVersion = BuildConfig.VERSION_NAME
            )
            createdAccount = account

            // A non-blank token means the create call already registered this device. Its settings
            // are used unless they are the literal "{}"; in that case a fetch is tried, and a
            // failed fetch falls back to "{}". A blank token means the device still has to be
            // registered separately.
            val registrationResult = if (account.deviceToken.isNotBlank()) {
                RegistrationResult(
                    deviceToken = account.deviceToken,
                    settingsJson = account.settingsJson.takeIf { it != "{}" }
                        ?: runCatching { api.fetchSettings(account.deviceToken) }.getOrDefault("{}")
                )
            } else {
                registerNewAccountDeviceWithRetry(
                    recoveryCode = account.recoveryCode,
                    deviceUuid = deviceUuid,
                    deviceName = deviceName
                )
            }

            store.saveRegistration(
                recoveryCode = account.recoveryCode,
                deviceToken = registrationResult.deviceToken,
                settingsJson = registrationResult.settingsJson
            )
            // A failure here is ignored, because the registration has already been saved.
            runCatching { api.rememberRecoveryCode(registrationResult.deviceToken, account.recoveryCode, restoreKey) }
            account.recoveryCode
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Before the account exists there is nothing to keep, so the original error is
            // rethrown. The surrounding runCatching turns either throw into a failed Result.
            val account = createdAccount ?: throw error
            // The account already exists, so keep its recovery code for a later retry.
            store.savePendingRecoveryCode(account.recoveryCode)
            throw PendingRecoveryCodeException(account.recoveryCode, error)
        }
    }

    private suspend fun registerNewAccountDeviceWithRetry(
        recoveryCode: String,
        deviceUuid: String,
        deviceName: String
    ): RegistrationResult {
        var lastError: Exception? = null
        // Three attempts in all: a failed attempt 0 waits 500 ms, a failed attempt 1 waits 1000
        // ms, and a failed attempt 2 ends the loop without waiting.
        repeat(3) { attempt ->
            try {
                return api.registerDevice(
                    recoveryCode = recoveryCode,
                    deviceUuid = deviceUuid,
                    deviceName = deviceName,
                    appVersion = BuildConfig.VERSION_NAME
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                lastError = error
                if (attempt < 2) delay(500L * (attempt + 1))
            }
        }
        // After three failures this rethrows the error from the last attempt.
        throw lastError ?: IllegalStateException("기기 연결에 실패했습니다.")
    }

    suspend fun register(recoveryCodeInput: String): Result<Unit> = runCatching {
        // error() throws IllegalStateException, which runCatching returns as a failure before any
        // network call is made.
        val recoveryCode = normalizeRecoveryCode(recoveryCodeInput)
            ?: error("회복코드는 SG-0000-0000 형식의 숫자 8자리여야 합니다.")
        val deviceUuid = store.deviceUuid()
        val deviceName = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}".trim()
        val result = api.registerDevice(
            recoveryCode = recoveryCode,
            deviceUuid = deviceUuid,
            deviceName = deviceName,
            appVersion = BuildConfig.VERSION_NAME
        )
        store.saveRegistration(
            recoveryCode = recoveryCode,
            deviceToken = result.deviceToken,
            settingsJson = result.settingsJson
        )
        runCatching { api.rememberRecoveryCode(result.deviceToken, recoveryCode, store.restoreKey()) }
    }

    suspend fun sync(): Result<Boolean> = runCatching {
        val token = store.deviceToken()
        // Without a token there is nothing to fetch, so success(false) tells callers that no sync
        // happened.
        if (token.isBlank()) return@runCatching false
        val settingsJson = api.fetchSettings(token)
        store.saveSettings(settingsJson)
        true
    }

    /**
     * The default window is 5 × 60 × 1000 = 300000 ms. The result is success(false) when the sync
     * is skipped, and otherwise whatever sync returns.
     */
    suspend fun syncIfStale(maxAgeMillis: Long = 5 * 60 * 1000L): Result<Boolean> {
        val now = System.currentTimeMillis()
        val lastSyncAt = store.lastSyncAt()
        return if (now - lastSyncAt < maxAgeMillis) {
            Result.success(false)
        } else {
            sync()
        }
    }

    suspend fun restoreRecoveryCode(): Result<String?> = runCatching {
        val restored = api.restoreRecoveryCode(store.restoreKey())
        if (!restored.isNullOrBlank()) {
            store.savePendingRecoveryCode(restored)
            restored
        } else {
            // When the server has nothing to restore, the pending code is cleared only if a saved
            // recovery code already exists.
            if (store.recoveryCode().isNotBlank()) store.clearPendingRecoveryCodeOnly()
            null
        }
    }

    suspend fun verifyCurrentMvp2Connection(): Result<Boolean> = runCatching {
        val token = store.deviceToken()
        val recoveryCode = store.recoveryCode()
        if (token.isBlank() || recoveryCode.isBlank()) return@runCatching false
        val settingsJson = api.fetchSettings(token)
        store.saveSettings(settingsJson)
        // Unlike in rememberCurrentAccount, a failure here makes the whole result a failure, even
        // though the fetched settings were already saved.
        api.rememberRecoveryCode(token, recoveryCode, store.restoreKey())
        true
    }

    suspend fun rememberCurrentAccount(): Result<Unit> = runCatching {
        val token = store.deviceToken()
        val recoveryCode = store.recoveryCode()
        if (token.isNotBlank() && recoveryCode.isNotBlank()) {
            api.rememberRecoveryCode(token, recoveryCode, store.restoreKey())
        }
    }

    companion object {
        fun normalizeRecoveryCode(value: String): String? {
            // Map full-width digits and letters to their ASCII forms.
            val normalized = buildString {
                value.forEach { character ->
                    append(
                        when (character) {
                            in '０'..'９' -> Char(character.code - 0xFEE0)
                            'Ｓ' -> 'S'
                            'Ｇ' -> 'G'
                            else -> character
                        }
                    )
                }
            }.trim().uppercase()
                .replace('－', '-')
                .replace('–', '-')
                .replace('—', '-')
                .replace(Regex("[^A-Z0-9]"), "")
                .removePrefix("SG")
            // Example: "sg-1234-5678" becomes "SG-1234-5678" after uppercasing, "SG12345678" after
            // non-alphanumerics are dropped, and "12345678" after removePrefix, and is then
            // rebuilt as "SG-1234-5678". Any count other than exactly eight digits returns null.
            return Regex("\\d{8}").matchEntire(normalized)?.let {
                "SG-${normalized.substring(0, 4)}-${normalized.substring(4, 8)}"
            }
        }
    }
}
