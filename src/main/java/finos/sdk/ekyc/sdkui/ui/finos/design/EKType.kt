/*
 * Provides extension helpers for typography and window insets. Each font helper reads a font
 * resource from SDKTheme.current, falls back to a bundled R.font resource when the theme field is
 * null, and loads it through FontCache. Each inset helper first applies a baseline padding or
 * margin in pixels, then installs an insets listener that recomputes the value on every dispatch,
 * and finally requests a dispatch. A view keeps only one insets listener through ViewCompat, so a
 * later helper call on the same view replaces the earlier one.
 */
package finos.sdk.ekyc.sdkui.ui.finos.design

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import finos.sdk.ekyc.R

// ═══════════════════════════════════════════════════════════════════════
//  TYPOGRAPHY — Theme font support
// ═══════════════════════════════════════════════════════════════════════

/** Apply the theme's sans font at REGULAR or MEDIUM weight. */
fun TextView.ekRegular() {
    // The theme is read at call time, so text styled earlier keeps its font if the theme changes
    // later.
    typeface = FontCache.getFont(context, SDKTheme.current.fontSans ?: R.font.geist_regular)
}

fun TextView.ekMedium() {
    typeface = FontCache.getFont(context, SDKTheme.current.fontSansMedium ?: R.font.geist_medium)
}

/** Apply the theme's display/heading font at SEMIBOLD / BOLD / HEAVY weight. */
fun TextView.ekSemibold() {
    typeface = FontCache.getFont(context, SDKTheme.current.fontSansSemibold ?: R.font.geist_semibold)
}

fun TextView.ekBold() {
    typeface = FontCache.getFont(context, SDKTheme.current.fontSansBold ?: R.font.geist_bold)
}

fun TextView.ekHeavy() {
    typeface = FontCache.getFont(context, SDKTheme.current.fontSansHeavy ?: R.font.geist_heavy)
}

/** Monospace font, semibold when [bold]. */
fun TextView.ekMono(bold: Boolean = false) {
    // The bold form uses the semibold mono face.
    typeface = if (bold) {
        FontCache.getFont(context, SDKTheme.current.fontMonoSemibold ?: R.font.geist_mono_semibold)
    } else {
        FontCache.getFont(context, SDKTheme.current.fontMono ?: R.font.geist_mono_regular)
    }
}

// ═══════════════════════════════════════════════════════════════════════
//  WINDOW INSETS
// ═══════════════════════════════════════════════════════════════════════

/** Top padding of at least [defaultDp], grown to the status bar inset when larger. */
fun View.applyStatusBarTopPad(defaultDp: Int = 32) {
    // The dp value is converted to pixels and truncated; for example, 32 dp at density 2.75 gives
    // 88 px.
    val defaultPx = (defaultDp * resources.displayMetrics.density).toInt()
    setPadding(paddingLeft, defaultPx, paddingRight, paddingBottom)
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
        // This takes the larger value rather than adding the two: a 70 px inset stays at 88 px,
        // while a 120 px inset becomes 120 px.
        v.setPadding(v.paddingLeft, top.coerceAtLeast(defaultPx), v.paddingRight, v.paddingBottom)
        insets
    }
    // The request makes the listener run even if insets were dispatched before it was attached.
    ViewCompat.requestApplyInsets(this)
}

/** Bottom padding of [baseDp] plus the navigation bar inset. */
fun View.applyNavBarBottomPad(baseDp: Int = 28) {
    val basePx = (baseDp * resources.displayMetrics.density).toInt()
    setPadding(paddingLeft, paddingTop, paddingRight, basePx)
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        val bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        // This adds the inset to the base: 28 dp at density 3 is 84 px, plus a 63 px bar gives 147
        // px. basePx is captured once, so repeated dispatches do not accumulate.
        v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, basePx + bottom)
        insets
    }
    ViewCompat.requestApplyInsets(this)
}

/** Forwards received window insets to every direct child. */
fun ViewGroup.propagateWindowInsetsToChildren() {
    // Each direct child receives the same insets object, so a child using the helpers above
    // computes its own padding.
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        (v as? ViewGroup)?.let { group ->
            for (i in 0 until group.childCount) {
                ViewCompat.dispatchApplyWindowInsets(group.getChildAt(i), insets)
            }
        }
        insets
    }
    ViewCompat.requestApplyInsets(this)
}

/** Bottom margin of [baseDp] plus the navigation bar inset. */
fun View.applyNavBarBottomMargin(baseDp: Int) {
    // If layoutParams is null or not a MarginLayoutParams, the initial margin is skipped; the
    // listener checks again at each dispatch.
    val basePx = (baseDp * resources.displayMetrics.density).toInt()
    (layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
        params.bottomMargin = basePx
        // Reassigning layoutParams makes the new margin trigger a layout pass.
        layoutParams = params
    }
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        val bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        (v.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
            params.bottomMargin = basePx + bottom
            v.layoutParams = params
        }
        insets
    }
    ViewCompat.requestApplyInsets(this)
}
