/*
 * Shows a full-screen scrim that blocks touches, with a centred spinner, a changeable message and
 * a fixed security note beneath it. It starts hidden and fully transparent; show() fills in the
 * message, makes the view visible, starts the spinner if it is idle and fades in over 220 ms.
 * hide() fades it out over 180 ms and leaves whatever happens at the end of the fade to
 * LoadingOverlayAnimatorListener. Before fading in, show() cancels any running fade and clears the
 * listener, so a hide() that was in progress cannot act on the new fade-in.
 */
package finos.sdk.ekyc.sdkui.ui.finos.components

import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.util.AttributeSet
import android.view.Gravity
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import finos.sdk.ekyc.R
import finos.sdk.ekyc.sdkui.ui.finos.design.ThemeColors
import finos.sdk.ekyc.sdkui.ui.finos.design.ekBold
import finos.sdk.ekyc.sdkui.ui.finos.design.ekRegular
import finos.sdk.obfuscated.ekyc.LoadingArcView
import finos.sdk.obfuscated.ekyc.LoadingOverlayAnimatorListener

/**
 * EKLoadingOverlay — Full-screen loading overlay with message support.
 *
 * Usage as root-level overlay:
 *   val overlay = EKLoadingOverlay(context)
 *   rootFrameLayout.addView(overlay, FrameLayout.LayoutParams(MATCH, MATCH))
 *   overlay.show(message)
 *   overlay.hide()
 */
class EKLoadingOverlay @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Assigned once in init, so the null checks in show() only guard the declared type.
     */
    private var tvMessage: TextView? = null

    /**
     * Exposed as a Java field; show() reads and sets isSpinning and startTime on it.
     */
    @JvmField
    var loadingIndicator: LoadingArcView? = null

    init {
        setBackgroundColor(Color.parseColor("#99000000")) // 60% black scrim
        // Clickable and focusable so taps on the scrim are consumed instead of reaching the views
        // underneath.
        isClickable = true
        isFocusable = true
        // Starting GONE at alpha 0 means the first show() fades in from fully transparent.
        visibility = GONE
        alpha = 0f

        // Centre: spinner + message + security line.
        val centerLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }

        // Square of 68 scaled spacing units.
        loadingIndicator = LoadingArcView(context)
        centerLayout.addView(loadingIndicator, LinearLayout.LayoutParams(
            ThemeColors.getScaledSpacing(context, 68),
            ThemeColors.getScaledSpacing(context, 68)
        ))

        // Primary message label.
        tvMessage = TextView(context).apply {
            textSize = 15f
            ekBold()
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            alpha = 0.95f
        }
        centerLayout.addView(tvMessage, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = ThemeColors.getScaledSpacing(context, 18)
        })

        // Secondary security note below the message.
        val tvSubline = TextView(context).apply {
            // Set once here; unlike the main message, show() never changes it.
            text = ThemeColors.getThemeString(context, R.string.ek_welcome_security)
            textSize = 11f
            ekRegular()
            setTextColor(Color.parseColor("#AAAAAAAA"))
            gravity = Gravity.CENTER
        }
        centerLayout.addView(tvSubline, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = ThemeColors.getScaledSpacing(context, 6)
        })

        // The width matches the parent minus 32 scaled units on each side, so long centred text
        // wraps inside those margins.
        addView(centerLayout, LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.CENTER
            leftMargin = ThemeColors.getScaledSpacing(context, 32)
            rightMargin = ThemeColors.getScaledSpacing(context, 32)
        })
    }

    /**
     * Show the overlay with [msg] (or the default processing text when null)
     * and start the spinner.
     */
    fun show(msg: String?) {
        tvMessage?.text = msg ?: ThemeColors.getThemeString(context, R.string.ek_capture_processing)
        // Stops an in-flight fade-out, so calling show() in the middle of hide() reverses the fade
        // from the current alpha instead of racing it.
        animate().cancel()
        visibility = VISIBLE
        loadingIndicator?.let { ring ->
            if (!ring.isSpinning) {
                ring.isSpinning = true
                ring.startTime = SystemClock.elapsedRealtime()
                ring.invalidate()
            }
        }
        animate()
            .setListener(null)   // clear any leftover listener from a prior hide()
            .alpha(1f)
            .setDuration(220)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()
    }

    /**
     * Hide the overlay with a fade-out animation.
     */
    fun hide() {
        // Visibility is not changed here; the fade runs from the current alpha to 0, and the
        // listener handles the end of the animation.
        animate()
            .alpha(0f)
            .setDuration(180)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .setListener(LoadingOverlayAnimatorListener(this))
            .start()
    }

}
