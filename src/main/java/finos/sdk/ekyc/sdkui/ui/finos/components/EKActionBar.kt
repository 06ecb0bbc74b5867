package finos.sdk.ekyc.sdkui.ui.finos.components

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import finos.sdk.ekyc.sdkui.ui.finos.design.ThemeColors
import finos.sdk.ekyc.sdkui.ui.finos.design.applyNavBarBottomPad

/**
 * EKActionBar — Standard bottom action bar container.
 *
 * A thin top divider above a horizontal row; action buttons are added
 * to [actionLayout].
 */
class EKActionBar(context: Context) : LinearLayout(context) {

    /** Inner horizontal LinearLayout — add your action buttons here. */
    @JvmField
    val actionLayout: LinearLayout

    init {
        orientation = VERTICAL
        setBackgroundColor(ThemeColors.buildPalette(context).card)

        // Top divider
        addView(View(context).apply {
            // Divider height is half a scaled spacing unit, floored at 1px so integer halving
            // never leaves a zero-height, invisible line.
            setBackgroundColor(ThemeColors.buildPalette(context).dividerColor)
        }, LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, ThemeColors.getScaledSpacing(context, 1) / 2)))

        // Horizontal row
        actionLayout = LinearLayout(context).apply {
            orientation = HORIZONTAL
            // The bottom value here does not last: applyNavBarBottomPad below replaces it with
            // 28dp from display density plus the navigation bar inset.
            setPadding(
                ThemeColors.getScaledSpacing(context, 20),  // left
                ThemeColors.getScaledSpacing(context, 12),  // top
                ThemeColors.getScaledSpacing(context, 20),  // right
                ThemeColors.getScaledSpacing(context, 28)   // bottom
            )
        }
        addView(actionLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        // Push bottom padding past the navigation bar inset.
        actionLayout.applyNavBarBottomPad(baseDp = 28)
    }

    companion object
}
