package kr.co.rallelix.app.util

import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import kr.co.rallelix.app.accessibility.RalleLixAccessibilityService

object AccessibilityUtil {
    /**
     * Reads the setting behind the user's on/off switch, so the answer matches what Settings shows;
     * entries are compared as ComponentNames so the short ".accessibility..." form and the full
     * class form both match.
     */
    fun isEnabled(context: Context): Boolean {
        val expected = ComponentName(context, RalleLixAccessibilityService::class.java)
        val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
        return enabled.split(':').any { ComponentName.unflattenFromString(it.trim()) == expected }
    }
}
