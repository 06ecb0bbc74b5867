/*
 * Draws a loading indicator made of a wide, semi-transparent glowing arc, a thin white arc over it
 * and an optional icon centred inside. While isSpinning is true, each onDraw works out the arcs'
 * start angle from the time since startTime and schedules another frame. To start it spinning, a
 * caller sets startTime in elapsedRealtime milliseconds, sets isSpinning, and triggers a redraw.
 */
package finos.sdk.obfuscated.ekyc

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.View

import finos.sdk.ekyc.R
import finos.sdk.ekyc.sdkui.ui.finos.design.ThemeColors

import kotlin.math.min

class LoadingArcView(context: Context) : View(context) {
    private val icon: Bitmap?
    private val density = resources.displayMetrics.density
    private val arcPaint: Paint
    private val shadowPaint: Paint
    private val arcBounds = RectF()
    var startAngle = 0f
    private val spinDurationMs = 1200L
    var startTime = 0L
    var isSpinning = false

    init {
        // Load color icon if available
        icon = try {
            val options = BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            // If the first drawable decodes to null, the second one is used; any exception leaves
            // the view with no icon.
            BitmapFactory.decodeResource(resources, R.drawable.finos_icon, options)
                ?: BitmapFactory.decodeResource(resources, R.drawable.ic_sdk_loading_arc)
        } catch (e: Exception) {
            null
        }

        arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2.5f * density
            strokeCap = Paint.Cap.ROUND
        }

        shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 7f * density
            strokeCap = Paint.Cap.ROUND
        }

        // Software rendering is set so that the shadow layer applied to the glow arc in onDraw is
        // rendered.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (isSpinning) {
            val elapsed = SystemClock.elapsedRealtime() - startTime
            // Progress repeats from 0 to 1 every spinDurationMs; for example, 1500 ms elapsed
            // gives 300 / 1200 = 0.25, so the arcs start at 90 degrees.
            val progress = (elapsed % spinDurationMs).toFloat() / spinDurationMs.toFloat()
            startAngle = 360f * progress
            postInvalidateOnAnimation()
        }
        val cx = width / 2f
        val cy = height / 2f
        // The radius is inset 4dp from the shorter half-side to leave room for the strokes and
        // glow.
        val radius = min(cx, cy) - 4f * density

        // Use theme-aware color for the glow behind the arc
        val shadowColor = ThemeColors.getCardColor(context)
        shadowPaint.color = shadowColor
        shadowPaint.alpha = 128  // ~50% opacity
        shadowPaint.setShadowLayer(10f * density, 0f, 0f, shadowColor)

        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius)
        // Wide thick arc with shadow
        canvas.drawArc(arcBounds, startAngle, 270f, false, shadowPaint)
        // The shadow is cleared after the glow arc so the thin white arc is drawn without it.
        shadowPaint.clearShadowLayer()

        // Thin solid white arc
        arcPaint.color = android.graphics.Color.WHITE
        canvas.drawArc(arcBounds, startAngle, 270f, false, arcPaint)
        icon?.let { bmp ->
            val iconSize = 32f * density
            val left = cx - iconSize / 2
            val top = cy - iconSize / 2
            val dst = RectF(left, top, left + iconSize, top + iconSize)
            canvas.drawBitmap(bmp, null, dst, null)
        }
    }
}
