/*
 * Keeps device connection state, remote settings, session data and per-site exit records in one
 * Preferences DataStore, read through one-shot suspend calls or flows. Only the device token
 * passes through TokenVault; every other key holds plain values. Registration and sync parse the
 * settings JSON to store its configVersion and stamp lastSyncAt, while savePendingRecoveryCode and
 * clearConnection drop the connection keys. Exit records live in a single JSON object keyed by
 * site.
 */
package kr.co.rallelix.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kr.co.rallelix.app.security.TokenVault
import kr.co.rallelix.app.util.StableDeviceIdentity
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONObject

/**
 * The top-level delegate makes every SettingsStore share one DataStore backed by a single
 * preferences file.
 */
private val Context.ralleLixDataStore: DataStore<Preferences> by preferencesDataStore(name = "rallelix_preferences")

class SettingsStore(private val context: Context) {
    // The string names are the stored identifiers, so renaming one orphans data already on the
    // device.
    object Keys {
        val deviceToken = stringPreferencesKey("device_token")
        val recoveryCode = stringPreferencesKey("recovery_code")
        val deviceUuid = stringPreferencesKey("device_uuid")
        val settingsJson = stringPreferencesKey("settings_json")
        val configVersion = intPreferencesKey("config_version")
        val lastSyncAt = longPreferencesKey("last_sync_at")
        val adminVisible = booleanPreferencesKey("admin_visible")
        val activeSessionJson = stringPreferencesKey("active_session_json")
        val lastExitJson = stringPreferencesKey("last_exit_json")
    }

    private val tokenVault = TokenVault()

    // Deduping the raw JSON first means edits to other keys cause no reparse; a missing key parses
    // from an empty string. Any error emits default RemoteSettings and ends the flow.
    val settingsFlow: Flow<RemoteSettings> = context.ralleLixDataStore.data
        .map { it[Keys.settingsJson].orEmpty() }
        .distinctUntilChanged()
        .map { RemoteSettings.fromJson(it) }
        .catch { emit(RemoteSettings()) }

    // Emits once per change of whether the decrypted token is non-blank; an error emits false and
    // ends the flow.
    val connectedFlow: Flow<Boolean> = context.ralleLixDataStore.data
        .map { tokenVault.decrypt(it[Keys.deviceToken]).isNotBlank() }
        .distinctUntilChanged()
        .catch { emit(false) }

    // The key may be absent, in which case TokenVault receives null.
    suspend fun deviceToken(): String = tokenVault.decrypt(context.ralleLixDataStore.data.first()[Keys.deviceToken])

    suspend fun recoveryCode(): String = context.ralleLixDataStore.data.first()[Keys.recoveryCode].orEmpty()

    suspend fun lastSyncAt(): Long = context.ralleLixDataStore.data.first()[Keys.lastSyncAt] ?: 0L

    suspend fun adminVisible(): Boolean = context.ralleLixDataStore.data.first()[Keys.adminVisible] ?: false

    suspend fun currentSettings(): RemoteSettings = RemoteSettings.fromJson(context.ralleLixDataStore.data.first()[Keys.settingsJson])

    fun restoreKey(): String = StableDeviceIdentity.restoreKey(context)

    // A random UUID is created and persisted when none is stored or it is blank; later calls
    // return that value.
    suspend fun deviceUuid(): String {
        val current = context.ralleLixDataStore.data.first()[Keys.deviceUuid]
        if (!current.isNullOrBlank()) return current
        val fresh = UUID.randomUUID().toString()
        context.ralleLixDataStore.edit { it[Keys.deviceUuid] = fresh }
        return fresh
    }

    // One edit keeps the new recovery code but drops token, settings, config version and sync
    // time; UUID, admin flag, session and exit records stay.
    suspend fun savePendingRecoveryCode(recoveryCode: String) {
        context.ralleLixDataStore.edit {
            it[Keys.recoveryCode] = recoveryCode
            it.remove(Keys.deviceToken)
            it.remove(Keys.settingsJson)
            it.remove(Keys.configVersion)
            it.remove(Keys.lastSyncAt)
        }
    }

    suspend fun clearPendingRecoveryCodeOnly() {
        context.ralleLixDataStore.edit { it.remove(Keys.recoveryCode) }
    }

    // Parsing before the edit lets configVersion be stored beside the JSON.
    suspend fun saveRegistration(recoveryCode: String, deviceToken: String, settingsJson: String) {
        val settings = RemoteSettings.fromJson(settingsJson)
        context.ralleLixDataStore.edit {
            it[Keys.recoveryCode] = recoveryCode
            val encryptedToken = tokenVault.encrypt(deviceToken)
            // Throwing inside edit aborts the whole transaction, so nothing from this call is
            // written.
            require(encryptedToken.isNotBlank()) { "기기 토큰을 안전하게 저장할 수 없습니다." }
            it[Keys.deviceToken] = encryptedToken
            it[Keys.settingsJson] = settingsJson
            it[Keys.configVersion] = settings.configVersion
            it[Keys.lastSyncAt] = System.currentTimeMillis()
        }
    }

    // Leaves the token untouched; lastSyncAt takes the device clock at write time.
    suspend fun saveSettings(settingsJson: String) {
        val settings = RemoteSettings.fromJson(settingsJson)
        context.ralleLixDataStore.edit { prefs ->
            prefs[Keys.settingsJson] = settingsJson
            prefs[Keys.configVersion] = settings.configVersion
            prefs[Keys.lastSyncAt] = System.currentTimeMillis()
        }
    }

    suspend fun setAdminVisible(visible: Boolean) {
        context.ralleLixDataStore.edit { it[Keys.adminVisible] = visible }
    }

    // Keeps only deviceUuid and adminVisible.
    suspend fun clearConnection() {
        context.ralleLixDataStore.edit {
            it.remove(Keys.deviceToken)
            it.remove(Keys.recoveryCode)
            it.remove(Keys.settingsJson)
            it.remove(Keys.configVersion)
            it.remove(Keys.lastSyncAt)
            it.remove(Keys.activeSessionJson)
            it.remove(Keys.lastExitJson)
        }
    }

    // Null or blank clears the stored session instead of saving an empty value.
    suspend fun saveActiveSession(json: String?) {
        context.ralleLixDataStore.edit { prefs ->
            if (json.isNullOrBlank()) prefs.remove(Keys.activeSessionJson)
            else prefs[Keys.activeSessionJson] = json
        }
    }

    suspend fun activeSessionJson(): String? = context.ralleLixDataStore.data.first()[Keys.activeSessionJson]

    // Rewrites the whole map, overwriting any entry for siteKey: stored {"a":{...}} plus
    // saveLastExit("b", "exit", 1000) gives
    // {"a":{...},"b":{"action":"exit","at":1000,"repeat_count":0}}.
    suspend fun saveLastExit(siteKey: String, action: String, atMillis: Long, repeatCount: Int = 0) {
        val current = context.ralleLixDataStore.data.first()[Keys.lastExitJson]
        // Unreadable stored JSON is replaced by an empty map keyed by site
        val root = try {
            JSONObject(current ?: "{}")
        } catch (e: Exception) {
            JSONObject()
        }
        val obj = JSONObject().apply {
            put("action", action)
            put("at", atMillis)
            put("repeat_count", repeatCount)
        }
        root.put(siteKey, obj)
        context.ralleLixDataStore.edit { it[Keys.lastExitJson] = root.toString() }
    }

    // Null when nothing is stored, the site has no entry, or parsing fails; missing fields read as
    // "", 0 and 0.
    suspend fun lastExit(siteKey: String): LastExit? {
        val current = context.ralleLixDataStore.data.first()[Keys.lastExitJson] ?: return null
        return try {
            val obj = JSONObject(current).optJSONObject(siteKey) ?: return null
            LastExit(
                action = obj.optString("action"),
                atMillis = obj.optLong("at"),
                repeatCount = obj.optInt("repeat_count"),
            )
        } catch (e: Exception) {
            null
        }
    }
}
