package kr.co.rallelix.app.util

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest

object StableDeviceIdentity {
    private const val DOMAIN = "kr.co.rallelix.app/restore-key/v1"

    /**
     * ANDROID_ID survives reinstalls for the same signing key, so the server can find the account
     * again after a reinstall; hashing keeps the raw ID off the server, and the domain string keeps
     * this hash from matching any other use of the same ID.
     */
    fun restoreKey(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$DOMAIN:${context.packageName}:$androidId".toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
