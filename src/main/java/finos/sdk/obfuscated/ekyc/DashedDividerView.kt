package finos.sdk.obfuscated.ekyc

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.view.View
import finos.sdk.ekyc.sdkui.ui.finos.design.ThemeColors

/**
 * Dashed horizontal connector between two step circles: success colour once [highlighted],
 * hairline colour otherwise. Dashes are 4dp on, 3dp off, centred in the view's height.
 */
internal class DashedDividerView(context: Context) : View(context) {

    var highlighted = false

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = DpConverter.dpToPx(context, 1f)
        pathEffect = DashPathEffect(
            floatArrayOf(DpConverter.dpToPx(context, 4f), DpConverter.dpToPx(context, 3f)), 0f
        )
    }

    override fun onDraw(canvas: Canvas) {
        val palette = ThemeColors.buildPalette(context)
        paint.color = if (highlighted) palette.success else palette.hair
        val y = height / 2f
        canvas.drawLine(0f, y, width.toFloat(), y, paint)
    }
}
