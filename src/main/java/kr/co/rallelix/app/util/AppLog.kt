package kr.co.rallelix.app.util

import android.util.Log

/**
 * One fixed tag, so every message from the app can be filtered with a single logcat tag.
 */
object AppLog {
    private const val TAG = "RalleLix"

    fun w(message: String, throwable: Throwable? = null) {
        Log.w(TAG, message, throwable)
    }

    fun e(message: String, throwable: Throwable? = null) {
        Log.e(TAG, message, throwable)
    }
}
