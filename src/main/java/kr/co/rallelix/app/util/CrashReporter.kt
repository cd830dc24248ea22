package kr.co.rallelix.app.util

import android.content.Context

object CrashReporter {
    /**
     * The previous handler still runs afterwards, so the system keeps its normal crash handling.
     * The context is accepted for callers only; nothing is written outside the log.
     */
    @Suppress("UNUSED_PARAMETER")
    fun install(context: Context) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // A second install would otherwise wrap this handler in itself and log every crash twice.
        if (previous is LoggingHandler) return
        Thread.setDefaultUncaughtExceptionHandler(LoggingHandler(previous))
    }

    private class LoggingHandler(
        private val previous: Thread.UncaughtExceptionHandler?,
    ) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, throwable: Throwable) {
            runCatching { AppLog.e("처리되지 않은 예외로 앱이 종료됩니다 (스레드: ${thread.name})", throwable) }
            previous?.uncaughtException(thread, throwable)
        }
    }
}
