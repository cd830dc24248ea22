/*
 * Immutable value record pairing an action string with a millisecond timestamp and repeat count.
 */
package kr.co.rallelix.app.data

data class LastExit(
    val action: String,
    val atMillis: Long,
    val repeatCount: Int,
)
