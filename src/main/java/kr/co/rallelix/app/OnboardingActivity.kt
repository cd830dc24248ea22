/*
 * Runs the onboarding screen, where the user creates a new account, connects an existing one with
 * a recovery code, opens accessibility settings, or moves on to MainActivity. On creation a
 * coroutine reads the stored connected flag. If the flag is set, the coroutine verifies the MVP2
 * connection and either shows the stored code or clears the connection. Otherwise it falls back to
 * restoring a recovery code from the repository. Every async path writes its outcome to the same
 * views (status text, code field, web button), and setConnectionBusy decides which controls the
 * user can touch meanwhile.
 */
package kr.co.rallelix.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kr.co.rallelix.app.databinding.ActivityOnboardingBinding
import kr.co.rallelix.app.repository.PendingRecoveryCodeException
import kr.co.rallelix.app.repository.SettingsRepository
import kr.co.rallelix.app.util.AccessibilityUtil
import kr.co.rallelix.app.util.AppLog
import kr.co.rallelix.app.util.LauncherShortcutInstaller
import kr.co.rallelix.app.util.SystemBarInsets
import kr.co.rallelix.app.worker.SyncScheduler

class OnboardingActivity : AppCompatActivity() {
    /**
     * Resolved on first use; the cast throws ClassCastException if the application object is not a
     * RalleLixApp.
     */
    private val app: RalleLixApp by lazy { applicationContext as RalleLixApp }
    /**
     * Assigned in onCreate before any listener, coroutine or onResume reads it.
     */
    private lateinit var binding: ActivityOnboardingBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOnboardingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        SystemBarInsets.apply(binding.onboardingRoot)
        LauncherShortcutInstaller.requestIfMissing(this)

        binding.createAccountButton.setOnClickListener {
            createNewAccount()
        }
        binding.connectButton.setOnClickListener {
            connectExistingAccount()
        }
        binding.accessibilityButton.setOnClickListener {
            openAccessibilitySettings()
        }
        // Finishing here drops onboarding from the back stack. In this screen the button is
        // enabled only after a confirmed or new connection, and disabled while a restore runs.
        binding.openWebButton.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

        // Tied to the activity lifecycle, so the check is cancelled if the activity is destroyed.
        // A failure to read the flag is treated like "not connected" and falls through to
        // restoring.
        lifecycleScope.launch {
            val connectedResult = runCatching { app.settingsStore.connectedFlow.first() }
            if (connectedResult.isFailure) {
                AppLog.e("온보딩 연결 상태 읽기 실패", connectedResult.exceptionOrNull())
                restoreRecoveryCodeFromMvp2Only()
                return@launch
            }
            val alreadyConnected = connectedResult.getOrThrow()

            if (alreadyConnected) {
                binding.connectionStatus.text = getString(R.string.checking_mvp2_connection)
                // Both a failed Result and a false value clear the stored connection before
                // restoring. Only a true value keeps the existing account.
                val verifyResult = app.settingsRepository.verifyCurrentMvp2Connection()
                if (verifyResult.isFailure) {
                    AppLog.w("MVP2 기존 연결 검증 실패", verifyResult.exceptionOrNull())
                    app.settingsStore.clearConnection()
                    restoreRecoveryCodeFromMvp2Only()
                    return@launch
                }
                val mvp2Alive = verifyResult.getOrThrow()
                if (!mvp2Alive) {
                    app.settingsStore.clearConnection()
                    restoreRecoveryCodeFromMvp2Only()
                    return@launch
                }
                val existingCode = app.settingsStore.recoveryCode()
                binding.recoveryCodeInput.setText(existingCode)
                binding.connectionStatus.text = getString(R.string.connected_status)
                binding.openWebButton.isEnabled = true
                // Passing alreadyConnected disables account creation and relabels the connect
                // button as a reconnect.
                setConnectionBusy(false, alreadyConnected = true)
                app.settingsRepository.rememberCurrentAccount()
            } else {
                restoreRecoveryCodeFromMvp2Only()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-evaluated on every resume, so returning from the settings screen refreshes the label.
        // Any exception from the check reads as disabled.
        binding.accessibilityStatus.text = if (runCatching { AccessibilityUtil.isEnabled(this) }.getOrDefault(false)) {
            getString(R.string.accessibility_enabled)
        } else {
            getString(R.string.accessibility_disabled)
        }
    }

    /**
     * Unlocks the controls before awaiting the repository, so the user can act during the wait.
     * The status text and code field are snapshotted as a pair. For example, if the user taps
     * connect mid-wait, the status changes to the connecting text, the pairs differ, and the
     * restored result is dropped.
     */
    private suspend fun restoreRecoveryCodeFromMvp2Only() {
        binding.connectionStatus.text = getString(R.string.restoring_recovery_code)
        binding.openWebButton.isEnabled = false
        setConnectionBusy(false)

        val shown = { binding.connectionStatus.text.toString() to binding.recoveryCodeInput.text?.toString().orEmpty() }
        val shownBefore = shown()
        val restoreResult = app.settingsRepository.restoreRecoveryCode()
        // The buttons and input stay usable while this runs; what the user started since wins.
        if (shown() != shownBefore) return
        if (restoreResult.isSuccess) {
            val restoredCode = restoreResult.getOrNull()
            // A success holding a null or blank code clears the field and shows the legacy-ignored
            // message rather than an empty code.
            if (restoredCode.isNullOrBlank()) {
                binding.recoveryCodeInput.setText("")
                binding.connectionStatus.text = getString(R.string.legacy_recovery_code_ignored)
            } else {
                binding.recoveryCodeInput.setText(restoredCode)
                binding.connectionStatus.text = getString(R.string.recovery_code_restored)
            }
        } else {
            AppLog.w("기존 회복코드 MVP2 자동 복원 실패", restoreResult.exceptionOrNull())
            // On failure both the field and the status are emptied, leaving no stale restoring
            // text.
            binding.recoveryCodeInput.setText("")
            binding.connectionStatus.text = ""
        }
    }

    /**
     * Locks the controls first, so a second tap cannot start another creation while this one is
     * pending. On success, periodic sync is scheduled and an immediate settings sync is queued.
     */
    private fun createNewAccount() {
        setConnectionBusy(true)
        binding.connectionStatus.text = getString(R.string.creating_recovery_code)
        lifecycleScope.launch {
            val result = app.settingsRepository.createNewAccount()
            result.onSuccess { recoveryCode ->
                binding.recoveryCodeInput.setText(recoveryCode)
                binding.connectionStatus.text = getString(R.string.new_account_complete, recoveryCode)
                binding.openWebButton.isEnabled = true
                SyncScheduler.schedulePeriodic(this@OnboardingActivity)
                SyncScheduler.enqueueImmediateSettings(this@OnboardingActivity)
                Snackbar.make(binding.root, R.string.recovery_code_created, Snackbar.LENGTH_LONG).show()
                setConnectionBusy(false, alreadyConnected = true)
            }.onFailure { error ->
                AppLog.w("신규 회복코드 생성 또는 기기 연결 실패", error)
                // Even on failure, a code carried by PendingRecoveryCodeException is put into the
                // field, where connectExistingAccount will read it.
                if (error is PendingRecoveryCodeException) {
                    binding.recoveryCodeInput.setText(error.recoveryCode)
                }
                // The exception message is shown as-is when present; only a null message falls
                // back to the generic string.
                binding.connectionStatus.text = error.message ?: getString(R.string.account_creation_failed)
                Snackbar.make(binding.root, error.message ?: getString(R.string.account_creation_failed), Snackbar.LENGTH_LONG).show()
                setConnectionBusy(false)
            }
        }
    }

    private fun connectExistingAccount() {
        // The raw text is read before the controls lock, so later edits cannot change the code
        // being registered.
        val code = binding.recoveryCodeInput.text?.toString().orEmpty()
        setConnectionBusy(true)
        binding.connectionStatus.text = getString(R.string.connecting)
        lifecycleScope.launch {
            val result = app.settingsRepository.register(code)
            result.onSuccess {
                binding.connectionStatus.text = getString(R.string.connected_status)
                // The field is replaced with the normalized form of the typed code, or emptied
                // when normalizeRecoveryCode returns null.
                binding.recoveryCodeInput.setText(SettingsRepository.normalizeRecoveryCode(code) ?: "")
                binding.openWebButton.isEnabled = true
                SyncScheduler.schedulePeriodic(this@OnboardingActivity)
                SyncScheduler.enqueueImmediateSettings(this@OnboardingActivity)
                Snackbar.make(binding.root, R.string.connection_complete, Snackbar.LENGTH_LONG).show()
                setConnectionBusy(false, alreadyConnected = true)
            }.onFailure { error ->
                AppLog.w("웹서비스 연결 실패", error)
                binding.connectionStatus.text = error.message ?: getString(R.string.connection_failed)
                Snackbar.make(binding.root, error.message ?: getString(R.string.connection_failed), Snackbar.LENGTH_LONG).show()
                setConnectionBusy(false)
            }
        }
    }

    /**
     * With busy set, all three controls are disabled and both labels show processing. With busy
     * clear and alreadyConnected set, only creation stays disabled. With both clear, everything is
     * enabled with the start and connect labels.
     */
    private fun setConnectionBusy(busy: Boolean, alreadyConnected: Boolean = false) {
        binding.createAccountButton.isEnabled = !busy && !alreadyConnected
        binding.connectButton.isEnabled = !busy
        binding.recoveryCodeInput.isEnabled = !busy
        binding.createAccountButton.text = when {
            busy -> getString(R.string.processing)
            alreadyConnected -> getString(R.string.account_connected)
            else -> getString(R.string.start_new_account)
        }
        binding.connectButton.text = when {
            busy -> getString(R.string.processing)
            alreadyConnected -> getString(R.string.reconnect_existing_account)
            else -> getString(R.string.connect_existing_account)
        }
    }

    /**
     * ActivityNotFoundException is caught when no installed activity handles the accessibility
     * settings action, and a snackbar is shown instead of crashing.
     */
    private fun openAccessibilitySettings() {
        try {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        } catch (error: ActivityNotFoundException) {
            AppLog.e("접근성 설정 화면을 열 수 없음", error)
            Snackbar.make(binding.root, "접근성 설정 화면을 열 수 없습니다.", Snackbar.LENGTH_LONG).show()
        }
    }
}
