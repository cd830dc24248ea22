/*
 * Per-site switch, optional limit override and continue permission, keyed by siteKey.
 */
package kr.co.rallelix.app.data

data class SiteSetting(
    val siteKey: String,
    val displayName: String,
    val enabled: Boolean,
    val customLimitSeconds: Int?,
    val allowContinue: Boolean,
)
