/*
 * Timer, continue and intervention parameters; each takes its default when the constructor omits
 * it.
 */
package kr.co.rallelix.app.data

data class TimerSettings(
    val limitSeconds: Int = 60,
    val overlayTimeoutSeconds: Int = 10,
    val continueSeconds: Int = 60,
    val maxContinues: Int = 3,
    val interventionMode: String = "choice",
    val exitUrl: String = "https://www.focus-app.example/mvp2/",
)
