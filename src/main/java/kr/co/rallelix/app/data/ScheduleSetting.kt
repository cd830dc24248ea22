/*
 * Immutable named time window with a weekday set and an on/off flag.
 */
package kr.co.rallelix.app.data

data class ScheduleSetting(
    val name: String,
    val startTime: String,
    val endTime: String,
    val weekdays: Set<Int>,
    val enabled: Boolean,
)
