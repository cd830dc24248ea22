/*
 * Holds a recovery code, plus a device token and settings JSON defaulting to empty and {}.
 */
package kr.co.rallelix.app.network

data class NewAccountResult(
    val recoveryCode: String,
    val deviceToken: String = "",
    val settingsJson: String = "{}",
)
