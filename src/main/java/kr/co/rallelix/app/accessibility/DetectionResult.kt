package kr.co.rallelix.app.accessibility

/**
 * One positive answer of [DetectionEngine.detect]: which configured site is on screen, which
 * package showed it and how sure the engine is (0 to 100).
 *
 * siteKey is matched against RemoteSettings.sites, so it must use the same keys. sourcePackage
 * is kept apart from siteKey because one site can be watched in its own app or in a browser.
 */
data class DetectionResult(
    val siteKey: String,
    val sourcePackage: String,
    val confidence: Int,
)
