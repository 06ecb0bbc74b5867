/*
 * Draws a themed ring whose stroke width pulses between 6dp and 9dp while spinning is on.
 * setSpinning creates or cancels the looping animator, and each tick updates strokeDp and redraws.
 * The detach and attach hooks stop the animator and restart it. Nothing is drawn while spinning is
 * off.
 */
package finos.sdk.obfuscated.ekyc

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import finos.sdk.ekyc.sdkui.ui.finos.design.ThemeColors

internal class LoadingRingView(ctx: Context) : View(ctx) {

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = 0x244F46E5.toInt() // indigo ring
    }
    private var animator: ValueAnimator? = null
    private var strokeDp = 6f
    private var spinning = false

    fun setSpinning(spinning: Boolean) {
        if (this.spinning == spinning) return
        this.spinning = spinning
        if (spinning) {
            // One cycle goes from 6 to 9 and back to 6 over 1800ms, repeating until cancelled.
            animator = ValueAnimator.ofFloat(6f, 9f, 6f).apply {
                duration = 1800L
                repeatCount = ValueAnimator.INFINITE
                addUpdateListener {
                    strokeDp = it.animatedValue as Float
                    invalidate()
                }
                start()
            }
        } else {
            animator?.cancel()
            animator = null
            strokeDp = 0f
            invalidate()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A ring detached while spinning spins again once it is back.
        if (spinning) animator?.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animator?.cancel()
    }

    override fun onDraw(canvas: Canvas) {
        if (!spinning) return
        val dp = resources.displayMetrics.density
        strokePaint.strokeWidth = strokeDp * dp
        // Keeps the card colour's RGB bits and replaces its alpha with 0x33, so the ring is a
        // translucent tint of the card.
        strokePaint.color = 0x33000000.toInt() or (ThemeColors.getCardColor(context) and 0x00FFFFFF)
        val cx = width / 2f
        val cy = height / 2f
        // Subtracting the stroke width keeps the whole stroke inside the view bounds.
        val r = (minOf(width, height) - strokePaint.strokeWidth) / 2f
        canvas.drawCircle(cx, cy, r, strokePaint)
    }
}
