/*
 * Draws eight small rounded bars scattered near the top of the view, each placed by a fraction of
 * the width and a dp offset, colored from the theme palette at one shared opacity, and tilted
 * about its own center.
 */
package finos.sdk.obfuscated.ekyc

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import finos.sdk.ekyc.sdkui.ui.finos.design.ThemeColors

internal class SpinnerView(context: Context) : View(context) {
	private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
	private val dotRect = RectF()

	// (horizontal position as a fraction of the width, vertical offset in dp, color) — scattered dots
	private val dotSpecs = listOf(
		Triple(0.12f, 12f, ThemeColors.buildPalette(context).ink),
		Triple(0.82f, 18f, ThemeColors.buildPalette(context).accent),
		Triple(0.40f, 6f, ThemeColors.buildPalette(context).card),
		Triple(0.65f, 28f, ThemeColors.buildPalette(context).ink),
		Triple(0.22f, 32f, ThemeColors.buildPalette(context).accent),
		Triple(0.55f, 14f, ThemeColors.buildPalette(context).card),
		Triple(0.75f, 8f, ThemeColors.buildPalette(context).ink),
		Triple(0.30f, 18f, ThemeColors.buildPalette(context).accent),
	)

	override fun onDraw(canvas: Canvas) {
		val w = width.toFloat()
		val density = resources.displayMetrics.density

		dotSpecs.forEachIndexed { i, (posFrac, dp, color) ->
			val cx = w * posFrac
			val cy = dp * density
			// Keeps the palette color's RGB and replaces its alpha with 0xD9, so every bar is
			// equally translucent.
			dotPaint.color = color.and(0x00FFFFFF).or(0xD9000000.toInt())

			canvas.save()
			// Rotation pivots on the bar's center: 4dp and 1.5dp are half of its 8dp by 3dp size.
			canvas.translate(cx + 4f * density, cy + 1.5f * density)
			// Index 3 gives 141 degrees; index 8 would wrap past 360.
			canvas.rotate(i * 47f % 360f)
			canvas.translate(-(cx + 4f * density), -(cy + 1.5f * density))
			dotRect.set(cx, cy, cx + 8f * density, cy + 3f * density)
			canvas.drawRoundRect(dotRect, density, density, dotPaint)
			// Undoes this bar's rotation so it doesn't carry into the next one.
			canvas.restore()
		}
	}
}
