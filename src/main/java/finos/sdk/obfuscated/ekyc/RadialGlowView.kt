/*
 * Fills the whole view with a radial glow centred on its top edge, fading from centerColor to
 * edgeColor.
 */
package finos.sdk.obfuscated.ekyc

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View

internal class RadialGlowView(
    ctx: Context,
    private val centerColor: Int,
    private val edgeColor: Int,
) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        // Example: a 400 px wide view gives a 300 px radius centred at (200, 0). edgeColor is
        // reached at 70% of that radius, 210 px, and is clamped beyond it.
        val r = width * 0.75f
        val cx = width / 2f
        paint.shader =
            RadialGradient(
                cx,
                0f,
                r,
                intArrayOf(centerColor, edgeColor),
                floatArrayOf(0f, 0.7f),
                Shader.TileMode.CLAMP,
            )
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
    }
}
