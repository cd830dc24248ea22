/*
 * Wraps the service's JSON-over-HTTPS API for account creation and restore, device registration,
 * settings, event upload and web sign-in links. Every public call moves to the IO dispatcher and
 * goes through the private request method, which opens one connection, sends an optional JSON body
 * and token header, and returns the response's "data" object. Failures surface as ApiException
 * carrying the HTTP status and the server's error code. Account creation tries a fixed list of
 * endpoints in order and moves on only when one answers 404.
 */
package kr.co.rallelix.app.network

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.co.rallelix.app.BuildConfig
import kr.co.rallelix.app.data.EventEntity
import org.json.JSONArray
import org.json.JSONObject

class ApiClient {
    suspend fun createNewAccount(
        deviceUuid: String,
        restoreKey: String,
        deviceName: String,
        appVersion: String
    ): NewAccountResult = withContext(Dispatchers.IO) {
        // The restore_key field is added only when the key is not blank, so a blank key leaves the
        // field out of the payload entirely.
        val payload = JSONObject()
            .put("device_uuid", deviceUuid)
            .also { if (restoreKey.isNotBlank()) it.put("restore_key", restoreKey) }
            .put("device_name", deviceName)
            .put("platform", "android")
            .put("app_version", appVersion)
        val data = requestNewAccount(payload)
        val recoveryCode = data.optString("recovery_code")
        val deviceToken = data.optString("device_token")
        // Settings are turned back into a JSON string; a missing or non-object value becomes "{}".
        val settings = data.optJSONObject("settings")?.toString() ?: "{}"
        // The code must be "SG-" plus two groups of four digits, such as "SG-1234-5678". A missing
        // field reads as "" and also fails this check.
        if (!Regex("^SG-\\d{4}-\\d{4}$").matches(recoveryCode)) {
            throw ApiException("서버가 올바른 회복코드를 반환하지 않았습니다.")
        }
        NewAccountResult(recoveryCode, deviceToken, settings)
    }
    /**
     * Returns null instead of throwing when the key is malformed, when the server reports no match
     * (found=false or HTTP 404), or when the returned code fails the pattern. Other ApiExceptions
     * propagate.
     */
    suspend fun restoreRecoveryCode(restoreKey: String): String? = withContext(Dispatchers.IO) {
        // The key must be exactly 64 lowercase hex characters; uppercase letters fail the match.
        if (!Regex("^[a-f0-9]{64}$").matches(restoreKey)) return@withContext null
        try {
            val data = request(ACCOUNT_RESTORE_URL, "POST", null, JSONObject().put("restore_key", restoreKey))
            if (!data.optBoolean("found", false)) return@withContext null
            val recoveryCode = data.optString("recovery_code")
            if (Regex("^SG-\\d{4}-\\d{4}$").matches(recoveryCode)) recoveryCode else null
        } catch (error: ApiException) {
            if (error.statusCode == 404) null else throw error
        }
    }

    /**
     * Does nothing when the token is blank or the key is malformed. Otherwise server errors
     * propagate, and the response data is ignored.
     */
    suspend fun rememberRecoveryCode(
        token: String,
        recoveryCode: String,
        restoreKey: String
    ): Unit = withContext(Dispatchers.IO) {
        if (token.isBlank() || !Regex("^[a-f0-9]{64}$").matches(restoreKey)) return@withContext
        request(
            ACCOUNT_REMEMBER_URL,
            "POST",
            token,
            JSONObject()
                .put("recovery_code", recoveryCode)
                .put("restore_key", restoreKey)
        )
    }


    // Tries each endpoint in turn, moving on only when the server answers 404.
    private fun requestNewAccount(payload: JSONObject): JSONObject {
        var lastNotFound: ApiException? = null
        NEW_ACCOUNT_URLS.forEach { url ->
            try {
                // forEach is inline, so this return leaves requestNewAccount itself, and the first
                // successful endpoint ends the loop.
                return request(url, "POST", null, payload)
            } catch (error: ApiException) {
                // Any non-404 failure stops the fallback at once instead of trying the next URL.
                if (error.statusCode != 404) throw error
                lastNotFound = error
            }
        }
        // Reached only after every URL answered 404; the status falls back to 404 if none was
        // recorded.
        throw ApiException(
            "신규 회복코드 생성 API를 서버에서 찾을 수 없습니다. 서버의 /mvp2/api 패치를 먼저 적용해 주세요. (HTTP 404)",
            statusCode = lastNotFound?.statusCode ?: 404,
            apiCode = "ACCOUNT_API_NOT_FOUND"
        )
    }

    suspend fun registerDevice(
        recoveryCode: String,
        deviceUuid: String,
        deviceName: String,
        appVersion: String
    ): RegistrationResult = withContext(Dispatchers.IO) {
        val data = request(
            DEVICE_REGISTER_URL,
            "POST",
            null,
            JSONObject()
                .put("recovery_code", recoveryCode)
                .put("device_uuid", deviceUuid)
                .put("device_name", deviceName)
                .put("platform", "android")
                .put("extension_version", appVersion)
        )
        val token = data.optString("device_token")
        // Unlike account creation, a blank token is rejected here before a result is built.
        if (token.isBlank()) throw ApiException("서버가 기기 토큰을 반환하지 않았습니다.")
        RegistrationResult(token, data.optJSONObject("settings")?.toString() ?: "{}")
    }

    suspend fun fetchSettings(token: String): String = withContext(Dispatchers.IO) {
        // Returns the whole data object serialized as JSON, which is "{}" when the response had no
        // data.
        request(SETTINGS_URL, "GET", token, null).toString()
    }

    /**
     * All events go in one batch in list order. Any count missing from the reply reads as 0.
     */
    suspend fun uploadEvents(token: String, events: List<EventEntity>): UploadResult = withContext(Dispatchers.IO) {
        val array = JSONArray()
        events.forEach { event ->
            array.put(
                JSONObject()
                    .put("event_uuid", event.eventUuid)
                    .put("session_uuid", event.sessionUuid)
                    .put("site_key", event.siteKey)
                    .put("event_type", event.eventType)
                    .put("occurred_at", event.occurredAt)
                    .put("duration_seconds", event.durationSeconds)
                    .put("limit_seconds", event.limitSeconds)
                    .put("continue_count", event.continueCount)
                    .put("final_action", event.finalAction ?: JSONObject.NULL)
                    .put("metadata", try { JSONObject(event.metadataJson) } catch (_: Exception) { JSONObject() })
            )
        }
        val data = request(EVENT_BATCH_URL, "POST", token, JSONObject().put("events", array))
        UploadResult(
            accepted = data.optInt("accepted"),
            duplicates = data.optInt("duplicates"),
            rejected = data.optInt("rejected"),
            scored = data.optInt("scored")
        )
    }

    suspend fun createWebSessionTicket(token: String, destination: String): String? = withContext(Dispatchers.IO) {
        try {
            // Unknown destinations map to "/". For example, "report" sends redirect_path
            // "/weekly-report.php".
            val path = when (destination) {
                "report" -> "/weekly-report.php"
                "mission" -> "/#missionCard"
                "settings" -> "/settings.php"
                "admin" -> "/admin/"
                else -> "/"
            }
            val data = request(WEB_TICKET_URL, "POST", token, JSONObject().put("redirect_path", path))
            data.optString("connect_url").takeIf { it.startsWith("https://") }
                ?: data.optString("url").takeIf { it.startsWith("https://") }
        } catch (_: Exception) {
            // Any failure, whether network, parsing or a server error, yields null instead of an
            // exception.
            null
        }
    }

    private fun request(
        urlString: String,
        method: String,
        token: String?,
        body: JSONObject?
    ): JSONObject {
        // A fresh connection is opened for each call, and the finally block always disconnects it.
        val connection = (URL(urlString).openConnection() as HttpURLConnection)
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15000
            connection.readTimeout = 20000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("User-Agent", "RalleLix-Android/${BuildConfig.VERSION_NAME}")
            if (!token.isNullOrBlank()) connection.setRequestProperty("X-RalleLix-Token", token)
            connection.useCaches = false
            if (body != null) {
                connection.doOutput = true
                // doOutput must be set before the body is written; calls with a null body, such as
                // the GET for settings, skip this.
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // Non-2xx replies are read from errorStream, which can be null. That gives empty text,
            // which then fails JSON parsing below.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val json = try {
                JSONObject(responseText)
            } catch (_: Exception) {
                // A non-JSON 404 keeps status 404, which is what lets requestNewAccount fall
                // through to the next endpoint.
                if (status == 404) {
                    throw ApiException(
                        "요청한 API 경로를 서버에서 찾을 수 없습니다. 서버 패치 또는 업로드 경로를 확인해 주세요. HTTP 404",
                        statusCode = status,
                        apiCode = "API_NOT_FOUND"
                    )
                }
                throw ApiException("서버 응답 형식이 올바르지 않습니다. HTTP $status", status)
            }
            // Success needs both a 2xx status and "ok": true, so a 200 with ok false still throws.
            if (status !in 200..299 || !json.optBoolean("ok", false)) {
                val error = json.optJSONObject("error")
                val baseMessage = error?.optString("message")?.takeIf { it.isNotBlank() }
                    ?: "서버 요청에 실패했습니다. HTTP $status"
                val details = error?.optString("details")?.takeIf { it.isNotBlank() }
                // For example, message "Invalid" with details "expired" gives "Invalid\nexpired".
                val finalMessage = if (details == null) baseMessage else "$baseMessage\n$details"
                throw ApiException(finalMessage, status, error?.optString("code").orEmpty())
            }
            // A successful reply with no data object returns an empty object instead of null.
            return json.optJSONObject("data") ?: JSONObject()
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        /**
         * distinct drops repeated URLs so no endpoint is tried twice, and list order sets the
         * fallback order.
         */
        val NEW_ACCOUNT_URLS = listOf(
            "https://www.service.example/mvp2/api/android-create-account.php",
            "https://www.service.example/mvp2/api/index.php?action=android/create-account"
        ).distinct()
        const val ACCOUNT_RESTORE_URL = "https://www.service.example/mvp2/api/android-restore-account.php"
        const val ACCOUNT_REMEMBER_URL = "https://www.service.example/mvp2/api/android-remember-account.php"
        const val DEVICE_REGISTER_URL = "https://www.service.example/mvp2/api/index.php?action=devices/register"
        const val SETTINGS_URL = "https://www.service.example/mvp2/api/index.php?action=settings"
        const val EVENT_BATCH_URL = "https://www.service.example/mvp2/api/index.php?action=events/batch"
        const val WEB_TICKET_URL = "https://www.service.example/mvp2/api/index.php?action=web-link/ticket"
    }
}
