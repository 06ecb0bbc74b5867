/*
 * Builds the SDK's bottom action controls in code. createActionBar puts one primary button, made
 * by createButton, inside a FrameLayout and adds that to the EKActionBar's actionLayout.
 * createSecondaryButton gives a lighter alternative. Both buttons read their sizes and colours
 * from SDKTheme and ThemeColors at call time.
 */
package finos.sdk.obfuscated.ekyc

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import finos.sdk.ekyc.sdkui.ui.finos.components.EKActionBar
import finos.sdk.ekyc.sdkui.ui.finos.design.SDKTheme
import finos.sdk.ekyc.sdkui.ui.finos.design.ThemeColors
import finos.sdk.ekyc.sdkui.ui.finos.design.ekBold

internal object ActionBarFactory {
    fun createActionBar(
        ctx: Context,
        text: String,
        onClick: () -> Unit
    ): EKActionBar {
        val actionBar = EKActionBar(ctx)

        val button = createButton(ctx, text, onClick)

        // The FrameLayout fixes the button height at the scaled 52 spacing, while the outer
        // LinearLayout params let the wrapper span the full width and wrap that height.
        val wrapper = FrameLayout(ctx).apply {
            addView(
                button,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ThemeColors.getScaledSpacing(ctx, 52)
                )
            )
        }

        actionBar.actionLayout.addView(
            wrapper,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )

        return actionBar
    }

    fun createButton(ctx: Context, text: String, onClick: () -> Unit): Button {
        return Button(ctx).apply {
            setText(text)
            setTextColor(Color.WHITE)
            // textSize is in sp, so the theme scale multiplies the base size; a scale of 1.2 gives
            // 18sp.
            textSize = SDKTheme.current.fontSizeScale * 15f
            ekBold()
            isAllCaps = false
            // Dropping the state list animator keeps the elevation fixed instead of letting the
            // default press animation change it.
            stateListAnimator = null
            // Elevation and corner radius are dp values converted to pixels; at density 3 the 14dp
            // radius becomes 42px.
            elevation = 6 * ctx.resources.displayMetrics.density
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 14 * ctx.resources.displayMetrics.density
                // The palette is rebuilt from the context for each button, so a button takes the
                // colours current when it is created.
                setColor(ThemeColors.buildPalette(ctx).color)
            }
            setOnClickListener { onClick() }
            gravity = Gravity.CENTER
        }
    }

    /** Secondary button: theme text colour on a light grey rounded background. */
    fun createSecondaryButton(ctx: Context, text: String, onClick: () -> Unit): Button {
        return Button(ctx).apply {
            setText(text)
            setTextColor(ThemeColors.buildPalette(ctx).textColor)
            textSize = SDKTheme.current.fontSizeScale * 14f
            ekBold()
            isAllCaps = false
            stateListAnimator = null
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 14 * ctx.resources.displayMetrics.density
                setColor(Color.parseColor("#EEEEF3"))
            }
            setOnClickListener { onClick() }
            gravity = Gravity.CENTER
        }
    }
}
