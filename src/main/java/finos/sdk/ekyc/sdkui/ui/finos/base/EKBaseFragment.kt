package finos.sdk.ekyc.sdkui.ui.finos.base

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import finos.sdk.ekyc.sdkui.ui.finos.design.SDKTheme
import finos.sdk.ekyc.sdkui.ui.finos.design.ThemeColors
import finos.sdk.ekyc.sdkui.ui.finos.design.ekBold
import finos.sdk.ekyc.sdkui.ui.finos.design.ekMono
import finos.sdk.obfuscated.ekyc.LinearLayoutFactory

/**
 * Base of the code-built screens: dp sizing on the theme's spacing scale and the
 * full-width row params every screen adds its blocks with.
 */
abstract class EKBaseFragment : Fragment() {

    /** [v] dp in pixels, scaled by the theme's spacingScale. */
    fun dp(ctx: Context, v: Int): Int = ThemeColors.getScaledSpacing(ctx, v)

    @JvmName("dpOf")
    fun Context.dp(v: Int): Int = ThemeColors.getScaledSpacing(this, v)

    /** Full width, wrap-content height; callers set margins on the result. */
    fun matchWidth(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    /** Label on the start side taking the free width, bold (or [mono]) value at the end. */
    fun labelValueRow(ctx: Context, label: String, value: String, mono: Boolean = false): View {
        val row = LinearLayoutFactory.createLinearLayout(ctx, LinearLayout.HORIZONTAL)
        row.addView(TextView(ctx).apply {
            text = label
            textSize = 13f * SDKTheme.current.fontSizeScale
            setTextColor(ThemeColors.buildPalette(ctx).bodyColor)
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(TextView(ctx).apply {
            text = value
            textSize = 13f * SDKTheme.current.fontSizeScale
            if (mono) ekMono() else ekBold()
            setTextColor(ThemeColors.buildPalette(ctx).titleColor)
            gravity = Gravity.END
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(ctx, 12) })
        return row
    }
}
