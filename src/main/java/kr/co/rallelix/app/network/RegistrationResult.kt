/*
 * Pairs a device token with a settings JSON string; neither has a default.
 */
package kr.co.rallelix.app.network

data class RegistrationResult(
    val deviceToken: String,
    val settingsJson: String,
)
