/*
 * Turns a requested destination into an MVP2 web page URL, either a server-issued ticket URL
 * through linkedUrl or a fixed page address through directUrl. Both methods first reduce the
 * destination to one of five known names, falling back to dashboard.
 */
package kr.co.rallelix.app.web

import java.util.Locale

import kr.co.rallelix.app.data.SettingsStore
import kr.co.rallelix.app.network.ApiClient

/** Android 앱을 MVP2 WebView ticket credential로 연결한다. */
class WebSessionLinker(
    private val store: SettingsStore,
    private val api: ApiClient,
) {
    /**
     * Throws IllegalStateException if the stored device token is blank, if the API returns null,
     * or if the returned URL fails isMvp2ConnectUrl. Only a URL that passes all three checks is
     * returned.
     */
    suspend fun linkedUrl(destination: String): String {
        val normalizedDestination = normalizeDestination(destination)
        val deviceToken = store.deviceToken()
        check(deviceToken.isNotBlank()) { "기기 토큰이 없어 MVP2 웹 세션을 만들 수 없습니다." }
        val url = api.createWebSessionTicket(deviceToken, normalizedDestination)
            ?: error("MVP2 웹 세션 티켓을 생성하지 못했습니다.")
        check(isMvp2ConnectUrl(url)) { "서버가 올바른 MVP2 연결 URL을 반환하지 않았습니다." }
        return url
    }

    /**
     * Needs no token or network call. For example, "report" maps to the weekly report page, while
     * "dashboard" or an unknown value such as "home" gets the base MVP2 address.
     */
    fun directUrl(destination: String): String {
        return when (normalizeDestination(destination)) {
            "mission" -> "https://www.service.example/mvp2/#missionCard"
            "report" -> "https://www.service.example/mvp2/weekly-report.php"
            "settings" -> "https://www.service.example/mvp2/settings.php"
            "admin" -> "https://www.service.example/mvp2/admin/"
            else -> "https://www.service.example/mvp2/"
        }
    }

    /**
     * Both public methods share this whitelist, so the API never receives a destination outside
     * these five.
     */
    private fun normalizeDestination(destination: String): String =
        if (destination in setOf("dashboard", "mission", "settings", "report", "admin")) destination else "dashboard"

    /**
     * The URL is lowercased first, so letter case doesn't matter. Each path is matched as a
     * substring, not at a fixed position.
     */
    private fun isMvp2ConnectUrl(url: String): Boolean {
        val lower = url.lowercase(Locale.ROOT)
        return lower.startsWith("https://") && (
            lower.contains("service.example/mvp2/connect.php") ||
                lower.contains("service.example/mvp2/link-device.php") ||
                lower.contains("service.example/mvp2/api/android-session-ticket.php")
            )
    }
}
