/*
 * Runs a manual settings sync and reports the outcome in a snackbar; a true result also reloads
 * the web view and refreshes the accessibility banner.
 */
package kr.co.rallelix.app

import com.google.android.material.snackbar.Snackbar

internal suspend fun syncSettingsFromActions(activity: MainActivity) {
    activity.app.settingsRepository.sync()
        .onSuccess { synced ->
            // False means nothing was synced (no device token): reported as a failure.
            if (!synced) {
                Snackbar.make(activity.binding.root, R.string.sync_failed, Snackbar.LENGTH_LONG).show()
                return@onSuccess
            }
            // The reload is skipped when there is no web view.
            activity.webView?.reload()
            activity.updateAccessibilityBanner()
            Snackbar.make(activity.binding.root, R.string.sync_complete, Snackbar.LENGTH_SHORT).show()
        }
        .onFailure { error ->
            Snackbar.make(
                activity.binding.root,
                error.message ?: activity.getString(R.string.sync_failed),
                Snackbar.LENGTH_LONG
            ).show()
        }
}
