package kr.co.rallelix.app.accessibility

import android.content.Context
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import kr.co.rallelix.app.R
import kr.co.rallelix.app.databinding.OverlayInterventionBinding
import kr.co.rallelix.app.util.AppLog

/**
 * The intervention card drawn over the watched app.
 *
 * It is added as TYPE_ACCESSIBILITY_OVERLAY through the service's own WindowManager, because
 * only that WindowManager carries the accessibility window token; no overlay permission is
 * needed that way. The card only shows and reports: what a choice means for the session is
 * decided by the service through [Listener].
 *
 * Everything runs on the main thread. The countdown uses a Handler on the main looper rather
 * than a coroutine delay so that a paused test looper drives it second by second.
 */
class InterventionOverlay(private val service: RalleLixAccessibilityService) {
    /**
     * The user's answer. At most one call is made per [show]: the card is hidden before the call,
     * so a second tap or a late countdown step cannot answer twice.
     */
    interface Listener {
        fun onContinue()

        fun onStop()

        fun onRemindLater()

        fun onBreak()

        fun onCountdownFinished()
    }

    private val handler = Handler(Looper.getMainLooper())
    private var binding: OverlayInterventionBinding? = null
    private var windowManager: WindowManager? = null
    private var listener: Listener? = null
    private var mode: String = MODE_CHOICE
    private var remainingSeconds: Int = 0

    private val countdownStep =
        object : Runnable {
            override fun run() {
                val current = binding ?: return
                remainingSeconds -= 1
                if (remainingSeconds <= 0) {
                    answer { it.onCountdownFinished() }
                    return
                }
                renderCountdown(current)
                handler.postDelayed(this, COUNTDOWN_STEP_MS)
            }
        }

    val isShowing: Boolean
        get() = binding != null

    /**
     * Replaces any card already shown. Returns false when the card could not be added, so the
     * caller does not wait for an answer that will never come.
     *
     * @param mode one of the intervention modes (notice, choice, auto_exit, strict).
     * @param watchedSeconds time watched in this session, shown on the card.
     * @param timeoutSeconds length of the countdown; at its end [Listener.onCountdownFinished].
     * @param canContinue whether the continue button is offered; the service decides it from the
     *   site's allow_continue, the continues left and the mode.
     */
    fun show(
        mode: String,
        watchedSeconds: Int,
        timeoutSeconds: Int,
        canContinue: Boolean,
        listener: Listener,
    ): Boolean {
        hide()
        val manager = service.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        if (manager == null) {
            AppLog.w("개입 화면을 띄울 WindowManager가 없습니다.")
            return false
        }
        val view =
            try {
                // The card uses AppCompat widgets, which need an AppCompat theme; a service has none.
                val themed = ContextThemeWrapper(service, R.style.Theme_RalleLix)
                OverlayInterventionBinding.inflate(LayoutInflater.from(themed))
            } catch (t: Throwable) {
                AppLog.e("개입 화면 생성 실패", t)
                return false
            }

        this.mode = mode
        remainingSeconds = timeoutSeconds.coerceAtLeast(1)
        bindContent(view, watchedSeconds, canContinue)

        try {
            manager.addView(view.root, layoutParams())
        } catch (t: Throwable) {
            AppLog.e("개입 화면 표시 실패", t)
            return false
        }
        binding = view
        windowManager = manager
        this.listener = listener
        handler.postDelayed(countdownStep, COUNTDOWN_STEP_MS)
        return true
    }

    /**
     * Safe to call at any time and more than once; an answer still pending is dropped.
     */
    fun hide() {
        handler.removeCallbacks(countdownStep)
        listener = null
        val current = binding ?: return
        binding = null
        val manager = windowManager
        windowManager = null
        try {
            manager?.removeView(current.root)
        } catch (t: Throwable) {
            AppLog.w("개입 화면 제거 실패", t)
        }
    }

    private fun bindContent(
        view: OverlayInterventionBinding,
        watchedSeconds: Int,
        canContinue: Boolean,
    ) {
        view.overlayDuration.text = durationText(watchedSeconds)

        // Strict and the other leaving modes show the limit card once continuing is not offered;
        // notice never offers it, so its plain card stays.
        view.overlayCard.setBackgroundResource(
            if (!canContinue && mode != MODE_NOTICE) {
                R.drawable.bg_intervention_card_limit
            } else {
                R.drawable.bg_intervention_card
            },
        )

        view.overlayContinue.setText(R.string.continue_watching)
        view.overlayContinue.visibility = visibleIf(canContinue)
        view.overlayContinue.setOnClickListener { answer { it.onContinue() } }

        // Choice stops on request; auto_exit and strict leave at once, hence the other label.
        view.overlayStop.setText(if (mode == MODE_CHOICE) R.string.stop_watching else R.string.stop_now)
        view.overlayStop.visibility = visibleIf(mode != MODE_NOTICE)
        view.overlayStop.setOnClickListener { answer { it.onStop() } }

        // Notice closes by itself and strict allows no postponing.
        view.overlayDismiss.setText(R.string.remind_1min_later)
        view.overlayDismiss.visibility = visibleIf(mode == MODE_CHOICE || mode == MODE_AUTO_EXIT)
        view.overlayDismiss.setOnClickListener { answer { it.onRemindLater() } }

        view.overlayBreak.visibility = View.VISIBLE
        view.overlayBreak.setOnClickListener { answer { it.onBreak() } }

        view.overlayCountdownProgress.max = remainingSeconds
        renderCountdown(view)
    }

    private fun renderCountdown(view: OverlayInterventionBinding) {
        val format = if (mode == MODE_NOTICE) R.string.notice_countdown else R.string.auto_exit_countdown
        view.overlayCountdown.text = service.getString(format, remainingSeconds)
        view.overlayCountdownProgress.progress = remainingSeconds
    }

    private inline fun answer(action: (Listener) -> Unit) {
        val target = listener ?: return
        hide()
        action(target)
    }

    private fun layoutParams(): WindowManager.LayoutParams =
        WindowManager.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            // Not focusable: keys and the keyboard stay with the app underneath. Full size, so the
            // video cannot be touched while the card is up.
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.CENTER
        }

    private fun visibleIf(condition: Boolean): Int = if (condition) View.VISIBLE else View.GONE

    companion object {
        const val MODE_NOTICE = "notice"
        const val MODE_CHOICE = "choice"
        const val MODE_AUTO_EXIT = "auto_exit"
        const val MODE_STRICT = "strict"

        private const val COUNTDOWN_STEP_MS = 1_000L

        /**
         * No string resource carries the watched time, so the Korean wording is built here:
         * "3분 12초 시청했어요", or "45초 시청했어요" under a minute.
         */
        internal fun durationText(seconds: Int): String {
            val safe = seconds.coerceAtLeast(0)
            val minutes = safe / 60
            val rest = safe % 60
            return if (minutes > 0) "${minutes}분 ${rest}초 시청했어요" else "${rest}초 시청했어요"
        }
    }
}
