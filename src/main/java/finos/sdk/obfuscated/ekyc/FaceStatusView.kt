/*
 * Draws one face-check step as a small rounded badge in one of three states: pending, failed or
 * checked. Three children are stacked at the center: a dot, an emoji label and a check icon.
 * showState records the state, hides all three, shows only the child for that state and replaces
 * the background.
 */
package finos.sdk.obfuscated.ekyc

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import finos.sdk.ekyc.R
import finos.sdk.ekyc.sdkui.ui.finos.design.ThemeColors

internal class FaceStatusView(context: Context) : FrameLayout(context) {

    /**
     * The dot is white at alpha 0x5A, about 35% opacity.
     */
    val pendingDot = View(context).apply {
        background = ShapeDrawables.createShapeDrawable(GradientDrawable.OVAL).apply {
            setColor(Color.argb(0x5A, 0xFF, 0xFF, 0xFF))
        }
    }

    // Emoji glyph, centered by gravity CENTER.
    val emojiLabel = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        gravity = Gravity.CENTER
        includeFontPadding = false
    }

    val checkIcon = ImageView(context).apply {
        setImageResource(R.drawable.ek_ic_checkmark)
        setColorFilter(Color.WHITE)
        scaleType = ImageView.ScaleType.CENTER_INSIDE
    }

    /**
     * The state changes only through showState.
     */
    var state: FaceCheckState = FaceCheckState.Pending
        private set

    /**
     * FrameLayout draws children in add order, so the check icon sits above the emoji, which sits
     * above the pending dot.
     */
    init {
        pendingDot.layoutParams = LayoutParams(ThemeColors.getScaledSpacing(context, 6), ThemeColors.getScaledSpacing(context, 6)).apply {
            gravity = Gravity.CENTER
        }
        addView(pendingDot)

        emojiLabel.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT).apply {
            gravity = Gravity.CENTER
        }
        addView(emojiLabel)

        checkIcon.layoutParams = LayoutParams(ThemeColors.getScaledSpacing(context, 13), ThemeColors.getScaledSpacing(context, 13)).apply {
            gravity = Gravity.CENTER
        }
        addView(checkIcon)
    }

    fun showState(state: FaceCheckState, emoji: String, isCurrentStep: Boolean) {
        this.state = state
        // Hiding everything first leaves exactly one child visible after the when below.
        pendingDot.visibility = GONE
        emojiLabel.visibility = GONE
        checkIcon.visibility = GONE

        // A new drawable is built on each call, so no color or stroke from a previous state
        // carries over.
        val bg = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = DpConverter.dpToPx(context, 14f)
        }

        when (state) {
            FaceCheckState.Pending -> {
                bg.setColor(Color.argb(0x14, 0xFF, 0xFF, 0xFF))
                bg.setStroke(ThemeColors.getScaledSpacing(context, 1), Color.argb(0x19, 0xFF, 0xFF, 0xFF))
                pendingDot.visibility = VISIBLE
            }
            FaceCheckState.Failed -> {
                // 1.5 dp is truncated to whole pixels and kept at least 1. At density 0.5 this
                // gives 0.75, which becomes 0 and then 1.
                val strokePx = DpConverter.dpToPx(context, 1.5f).toInt().coerceAtLeast(1)
                if (isCurrentStep) {
                    // Keeps the accent's RGB and replaces its alpha with 0x37. An accent of
                    // 0xFFE53935 becomes the fill 0x37E53935.
                    bg.setColor((ThemeColors.getAccentColor(context) and 0x00FFFFFF) or (0x37 shl 24))
                    bg.setStroke(strokePx, ThemeColors.getAccentColor(context))
                } else {
                    // Same alpha swap on the primary color, but with the fainter 0x2D.
                    bg.setColor((ThemeColors.buildPalette(context).primary and 0x00FFFFFF) or (0x2D shl 24))
                    bg.setStroke(strokePx, ThemeColors.buildPalette(context).primary)
                }
                // Only the Failed state shows the emoji. The other states leave the label hidden
                // and its text unchanged.
                emojiLabel.text = emoji
                emojiLabel.visibility = VISIBLE
            }
            FaceCheckState.Checked -> {
                bg.setColor(ThemeColors.buildPalette(context).primary)
                checkIcon.visibility = VISIBLE
            }
        }

        background = bg
    }

}
