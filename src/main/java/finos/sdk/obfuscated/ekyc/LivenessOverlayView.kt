/*
 * Draws a fixed-height strip that shows how well a face fits the frame. A six-segment colour gauge
 * has a dot placed along it by progress, with a title row above and three distance labels below.
 * Callers drive it through progress, dotColor and labelFit. These are plain fields with no custom
 * setters, so changing them here does not request a redraw. All sizes are in dp, scaled by the
 * screen density.
 */
package finos.sdk.obfuscated.ekyc

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import android.view.View.MeasureSpec
import finos.sdk.ekyc.R
import finos.sdk.ekyc.sdkui.ui.finos.design.ThemeColors

internal class LivenessOverlayView(private val context: Context) : View(context) {
        /**
         * Screen density, which turns every dp constant into pixels. For example, at d = 2 the bar
         * height is 16 px.
         */
        private val d       = context.resources.displayMetrics.density
        private val barH    = 8f * d
        private val padX    = 14f * d
        private val padTop  = 24f * d
        /**
         * Fraction along the bar: 0 puts the dot centre at padX and 1 at width − padX. The value
         * is not clamped, so a value outside 0 to 1 draws the dot past the bar ends.
         */
        var progress = 0f
        var dotColor = Color.argb(150, 255, 255, 255)

        private val fillP    = Paint(Paint.ANTI_ALIAS_FLAG)
        private val dot      = Paint(Paint.ANTI_ALIAS_FLAG)
        private val txtP     = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color    = Color.argb(224, 255, 255, 255)
            textSize = 11f * d
            typeface = Typeface.DEFAULT_BOLD
        }
        var labelFit           = context.getString(R.string.ek_liveness_face_fit)
        private val lblTooFar  = context.getString(R.string.ek_liveness_too_far)
        private val lblCenter  = context.getString(R.string.ek_liveness_centered)
        private val lblTooCl   = context.getString(R.string.ek_liveness_too_close)

        init {
                setBackgroundColor(Color.argb(12, 255, 255, 255))
                // Together with clipToOutline, this clips all drawing, background included, to the
                // shape LivenessOverlayOutline supplies.
                outlineProvider = LivenessOverlayOutline(this)
                clipToOutline   = true
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // Takes the width from the spec size whatever its mode and fixes the height at 68
                // dp, which is 136 px at density 2.
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (68f * d).toInt())
        }

        override fun onDraw(canvas: Canvas) {
                super.onDraw(canvas)
                val cw     = width.toFloat()
                val barY = padTop
                val x0     = padX
                val x1     = cw - padX
                val barW   = x1 - x0

                // Text size and colour are reset on every draw because the bottom labels change them.
                txtP.textSize = 12.5f * d; txtP.color = Color.argb(224, 255, 255, 255)
                // The left title always comes from the resource string. The right-hand text is
                // labelFit, which callers may replace.
                canvas.drawText(context.getString(R.string.ek_liveness_face_fit), x0, 16f * d, txtP)
                // right-aligned fit label
                val w = txtP.measureText(labelFit)
                canvas.drawText(labelFit, x1 - w, 16f * d, txtP)

                fillP.style = Paint.Style.FILL
                // Example: with a width of 360 px and d = 2, padX is 28 and barW is 304, so each
                // segment is about 50.7 px wide.
                val segW = barW / 6f
                // The colours mirror about the centre, accent, primary, secondary, secondary,
                // primary, accent, so both ends of the gauge match.
                val colors = intArrayOf(
                    ThemeColors.getAccentColor(context),
                    ThemeColors.palette(context).primary, ThemeColors.palette(context).secondary,
                    ThemeColors.palette(context).secondary, ThemeColors.palette(context).primary,
                    ThemeColors.getAccentColor(context)
                )
                for (i in colors.indices) {
                        fillP.color = colors[i]
                        canvas.drawRect(x0 + i * segW, barY, x0 + (i + 1) * segW, barY + barH, fillP)
                }

                // Example: progress 0.5 with a width of 360 px gives cx = 28 + 304 × 0.5 = 180,
                // the view's centre.
                val cx = x0 + barW * progress
                val cy = barY + barH / 2f
                val r  = 9f * d
                dot.style = Paint.Style.FILL; dot.color = dotColor
                dot.setShadowLayer(7f, 0f, 0f, dotColor)
                canvas.drawCircle(cx, cy, r, dot)
                // Clears the glow so the white stroke ring drawn next carries no shadow.
                dot.setShadowLayer(0f, 0f, 0f, 0)
                dot.style = Paint.Style.STROKE; dot.color = Color.WHITE; dot.strokeWidth = 2f * d
                canvas.drawCircle(cx, cy, r, dot)

                txtP.textSize = 11f * d; txtP.color = Color.argb(143, 255, 255, 255)
                // This baseline sits 20 dp below the bar bottom, at 24 + 8 + 20 = 52 dp, which
                // fits inside the 68 dp height.
                val labelY = barY + barH + 20f * d
                canvas.drawText(lblTooFar, x0, labelY, txtP)
                val wC = txtP.measureText(lblCenter)
                canvas.drawText(lblCenter, cw / 2f - wC / 2f, labelY, txtP)
                val wTC = txtP.measureText(lblTooCl)
                canvas.drawText(lblTooCl, x1 - wTC, labelY, txtP)
        }
}
