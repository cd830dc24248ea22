package kr.co.rallelix.app.util

import android.app.Activity
import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import kr.co.rallelix.app.MainActivity
import kr.co.rallelix.app.R

object LauncherShortcutInstaller {
    private const val SHORTCUT_ID = "rallelix_main"

    /**
     * Runs on every screen start, so it returns early when the shortcut is there; a failure only
     * logs because the shortcut is a convenience, never a reason to stop the screen.
     */
    fun requestIfMissing(activity: Activity) {
        runCatching {
            if (ShortcutManagerCompat.getDynamicShortcuts(activity).any { it.id == SHORTCUT_ID }) return
            val shortcut = ShortcutInfoCompat.Builder(activity, SHORTCUT_ID)
                .setShortLabel(activity.getString(R.string.shortcut_rallelix_short_label))
                .setLongLabel(activity.getString(R.string.shortcut_rallelix_long_label))
                .setIcon(IconCompat.createWithResource(activity, R.mipmap.ic_launcher))
                .setIntent(Intent(activity, MainActivity::class.java).setAction(Intent.ACTION_MAIN))
                .build()
            ShortcutManagerCompat.pushDynamicShortcut(activity, shortcut)
        }.onFailure { AppLog.w("런처 바로가기 등록 실패", it) }
    }
}
