package finos.sdk.obfuscated.ekyc

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/**
 * Decorative pattern: a ring of faint gold wedges around a point near the
 * bottom-right corner, with a thin outline circle.
 */
internal class ArcPatternView(ctx: Context) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val arcBounds = RectF()

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Centre near the bottom-right corner
        val cx = w * 0.82f
        val cy = h * 0.82f
        // Radius is the smaller of 18% width and 40% height, times 1.4. For example, 400×200 gives
        // min(72, 80) × 1.4 ≈ 100.8.
        val r = (w * 0.18f).coerceAtMost(h * 0.40f) * 1.4f

        // 5° wedges every 10°
        arcBounds.set(cx - r, cy - r, cx + r, cy + r)
        paint.color = 0x1EE5BF74.toInt()
        var start = 0f
        // Draws 36 filled pie slices, since useCenter is true.
        while (start < 360f) {
            canvas.drawArc(arcBounds, start, 5f, true, paint)
            start += 10f
        }

        // Faint outer ring accent
        paint.style = Paint.Style.STROKE
        paint.color = 0x48E5BF74
        paint.strokeWidth = 1f
        canvas.drawCircle(cx, cy, r, paint)
        // The Paint is reused on the next draw, so it is reset to FILL or the wedges would be
        // drawn as outlines.
        paint.style = Paint.Style.FILL
    }
}
