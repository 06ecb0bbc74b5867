package finos.sdk.ekyc.sdkui.ui.finos.base

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import finos.sdk.ekyc.sdkui.ui.finos.design.ThemeColors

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
}
