package finos.sdk.ekyc.sdkui.ui.finos.screens.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import finos.sdk.ekyc.R
import finos.sdk.ekyc.sdkui.ui.finos.base.EKBaseFragment
import finos.sdk.ekyc.sdkui.ui.finos.components.EKActionBar
import finos.sdk.ekyc.sdkui.ui.finos.design.SDKTheme
import finos.sdk.ekyc.sdkui.ui.finos.design.ThemeColors
import finos.sdk.ekyc.sdkui.ui.finos.design.ekBold
import finos.sdk.ekyc.sdkui.ui.finos.design.ekRegular
import finos.sdk.obfuscated.ekyc.ActionBarFactory
import finos.sdk.obfuscated.ekyc.CardSide
import finos.sdk.obfuscated.ekyc.IdCardView
import finos.sdk.obfuscated.ekyc.LinearLayoutFactory
import finos.sdk.obfuscated.ekyc.ShapeDrawables
import finos.sdk.obfuscated.ekyc.StepIndicatorView
import finos.sdk.obfuscated.ekyc.TextStyler
import finos.sdk.obfuscated.ekyc.UiDesignBridge

/**
 * OCR review screen.
 *
 * Shows:
 *  - one thumbnail per card side (front / back)
 *  - the extracted fields
 *  - a pending hint while the back side is not ready yet
 *  - a primary "Confirm" button plus a secondary "Retake" button
 */
class EKOCRReviewFragment : EKBaseFragment() {

    // ── External setters ──────────────────────────────────────────────────

    var ocrFields: List<Triple<String, String, Boolean>> = emptyList()
    // ── Image thumbnails ──────────────────────────────────────────────────
    //
    // The back thumbnail can be replaced later through `updateFields`.

    var frontImage: Bitmap? = null
    var backImage: Bitmap? = null

    // ── Follow-up wiring ──────────────────────────────────────────────────

    /**
     * Invoked when the retake button is tapped.
     */
    var onRetake: (() -> Unit)? = null

    /**
     * Invoked when the confirm button is tapped and the back side is ready.
     */
    var onContinue: (() -> Unit)? = null

    /**
     * Invoked from the step indicator's back action.
     */
    var onBack: (() -> Unit)? = null

    /**
     * This can only change through markBackSideReady. Its default of true means the hint stays
     * hidden and confirm stays enabled unless the host reports the back side as pending.
     */
    var backSideReady: Boolean = true
        private set

    // ── Live references ───────────────────────────────────────────────────

    private var fieldsCard: LinearLayout? = null
    private var thumbsRow: LinearLayout? = null
    private var pendingHint: TextView? = null
    private var confirmButton: android.widget.Button? = null

    // ── Lifecycle ─────────────────────────────────────────────────────────

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = buildUI(requireContext())

    /**
     * Dropping these references lets updateFields and markBackSideReady still be called after the
     * view is gone. They then only update state, and the next onCreateView rebuilds from that
     * state.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        fieldsCard      = null
        thumbsRow       = null
        pendingHint     = null
        confirmButton   = null
    }

    // ── Build ─────────────────────────────────────────────────────────────

    private fun buildUI(ctx: Context): View {
        return LinearLayoutFactory.createLinearLayout(ctx, LinearLayout.VERTICAL).apply {
            setBackgroundColor(ThemeColors.getInkColor(ctx))
            layoutParams =
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            addView(StepIndicatorView(ctx).also {
                it.setActiveStep(1)
                it.onBack = { onBack?.invoke() }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

            // Scrollable content so long field lists remain usable on small
            // screens. The bottom action bar is pinned outside the scroll view.
            addView(ScrollView(ctx).apply {
                // With this false the column keeps its wrap-content height, and scrolling only
                // starts once the content is taller than the viewport.
                isFillViewport = false
                addView(LinearLayoutFactory.createLinearLayout(ctx, LinearLayout.VERTICAL).apply {
                    setPadding(ctx.dp(22), ctx.dp(20), ctx.dp(22), ctx.dp(20))

                    // 1. Captured eyebrow: checkmark icon plus label.
                    addView(LinearLayout(ctx).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL

                        addView(android.widget.ImageView(ctx).apply {
                            setImageResource(R.drawable.ek_ic_checkmark)
                            setColorFilter(ThemeColors.buildPalette(ctx).successColor)
                            scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
                        }, LinearLayout.LayoutParams(ctx.dp(16), ctx.dp(16)).apply {
                            rightMargin = ctx.dp(8)
                        })
                        addView(TextView(ctx).apply {
                            text = ThemeColors.getThemeString(ctx, R.string.ek_ocr_review_captured)
                            TextStyler.applyTextScale(SDKTheme, 12.5f, this, this)
                            setTextColor(ThemeColors.buildPalette(ctx).successColor)
                        })
                    }, matchWidth())

                    // 2. Headline.
                    addView(TextView(ctx).apply {
                        text = ThemeColors.getThemeString(ctx, R.string.ek_ocr_review_title)
                        // The theme scale multiplies the base sp size; for example, 21.5f with a
                        // scale of 1.2 gives 25.8sp.
                        textSize = 21.5f * SDKTheme.current.fontSizeScale
                        ekBold()
                        setTextColor(ThemeColors.buildPalette(ctx).textPrimary)
                        setIncludeFontPadding(false)
                    }, matchWidth().also { it.topMargin = ctx.dp(8) })

                    // 3. Subtitle.
                    addView(TextView(ctx).apply {
                        text = ThemeColors.getThemeString(ctx, R.string.ek_ocr_review_subtitle)
                        textSize = 13.5f * SDKTheme.current.fontSizeScale
                        setTextColor(ThemeColors.buildPalette(ctx).textSecondary)
                    }, matchWidth().also { it.topMargin = ctx.dp(4) })

                    // 4. Front + back card thumbnails in a 1:1 row.
                    addView(LinearLayout(ctx).apply {
                        orientation = LinearLayout.HORIZONTAL

                        val frontCard = buildThumb(ctx, frontImage, CardSide.FRONT)
                        val backCard = buildThumb(ctx, backImage, CardSide.BACK)

                        addView(
                            frontCard,
                            LinearLayout.LayoutParams(0, ctx.dp(110), 1f)
                        )
                        addView(
                            backCard,
                            LinearLayout.LayoutParams(0, ctx.dp(110), 1f).apply {
                                leftMargin = ctx.dp(10)
                            }
                        )
                        thumbsRow = this
                    }, matchWidth().also { it.topMargin = ctx.dp(18) })

                    // 5. Extracted-fields card.
                    addView(buildFieldsCard(ctx), matchWidth().also { it.topMargin = ctx.dp(18) })
                    // This grabs the card just added as the last child, so it must run straight
                    // after that addView and before anything else is appended to this column.
                    // Moving the pending hint above it would make the cast pick up the wrong view.
                    fieldsCard = this.getChildAt(this.childCount - 1) as LinearLayout

                    // 6. Pending hint, shown until the host calls `markBackSideReady`.
                    addView(TextView(ctx).apply {
                        text = ThemeColors.getThemeString(ctx, R.string.ek_ocr_review_back_pending)
                        textSize = 12.5f * SDKTheme.current.fontSizeScale
                        ekRegular()
                        setTextColor(ThemeColors.buildPalette(ctx).textSecondary)
                        // The initial visibility comes from the stored flag, so a
                        // markBackSideReady call made before the view existed is still honoured.
                        visibility = if (backSideReady) android.view.View.GONE else android.view.View.VISIBLE
                    }, matchWidth().also { it.topMargin = ctx.dp(10) })
                    // Same last-child lookup as for the fields card. It must stay right after the
                    // hint's addView.
                    pendingHint = this.getChildAt(this.childCount - 1) as TextView

                }, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ))
            }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            ))

            // The action bar is built after the scroll content, so by the time buildActionBar runs
            // the pending hint already exists. Its markBackSideReady call then sets both the hint
            // and the confirm button.
            addView(buildActionBar(ctx), LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ))
        }
    }

    /** Build the thumbnail card for one card side. */
    private fun buildThumb(ctx: Context, bitmap: Bitmap?, side: CardSide): View {
        return FrameLayout(ctx).apply {
            background = ShapeDrawables.createShapeDrawable(GradientDrawable.RECTANGLE).apply {
                cornerRadius = ctx.dp(10).toFloat()
                setColor(ThemeColors.getSurfaceColor(ctx))
                setStroke(ctx.dp(1), ThemeColors.buildPalette(ctx).borderColor)
            }
            // This clips the CENTER_CROP bitmap to the background's 10dp rounded corners, so the
            // image does not draw over the border.
            clipToOutline = true
            // The captured bitmap, when available; otherwise an IdCardView
            // placeholder for the given side.
            if (bitmap != null) {
                addView(android.widget.ImageView(ctx).apply {
                    setImageBitmap(bitmap)
                    scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                }, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
                ))
            } else {
                val placeholder = IdCardView(ctx)
                placeholder.setSide(side)
                addView(placeholder, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
                ).also {
                    it.leftMargin   = ctx.dp(6)
                    it.rightMargin  = ctx.dp(6)
                    it.topMargin    = ctx.dp(6)
                    it.bottomMargin = ctx.dp(6)
                })
            }
        }
    }

    /** Build the fields card container; the rows are populated by [populateFieldsCard]. */
    private fun buildFieldsCard(ctx: Context): LinearLayout {
        return LinearLayoutFactory.createLinearLayout(ctx, LinearLayout.VERTICAL).apply {
            background = ShapeDrawables.createShapeDrawable(GradientDrawable.RECTANGLE).apply {
                cornerRadius = ctx.dp(16).toFloat()
                setColor(ThemeColors.getInkColor(ctx))
                setStroke(ctx.dp(1), ThemeColors.buildPalette(ctx).borderColor)
            }
            populateFieldsCard(ctx, this)
        }
    }

    /** Add all field rows into [card]. Does not clear existing children. */
    private fun populateFieldsCard(ctx: Context, card: LinearLayout) {
        // Only the first two Triple components, label and value, are read; the Boolean is ignored
        // here. Dividers go only between rows, so n fields give n-1 dividers. An empty list leaves
        // just the card's background and border.
        ocrFields.forEachIndexed { i, (label, value) ->
            if (i > 0) {
                card.addView(
                    View(ctx).apply {
                        setBackgroundColor(
                            UiDesignBridge.getDesignTheme(ThemeColors, ctx, "ctx", ctx).borderColor
                        )
                    },
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, ctx.dp(1) / 2)
                    )
                )
            }
            card.addView(buildFieldRow(ctx, label, value), matchWidth())
        }
    }

    /** Build a single label + value row. */
    private fun buildFieldRow(ctx: Context, label: String, value: String): View {
        return LinearLayoutFactory.createLinearLayout(ctx, LinearLayout.VERTICAL).apply {
            setPadding(ctx.dp(13), ctx.dp(9), ctx.dp(13), ctx.dp(9))

            addView(TextView(ctx).apply {
                // Kotlin's uppercase() is locale-invariant, so labels render the same on every
                // device locale.
                text = label.uppercase()
                TextStyler.applyTextScale(SDKTheme, 10.5f, this, this)
                setTextColor(ThemeColors.buildPalette(ctx).textSecondary)
                letterSpacing = 0.04f
                setIncludeFontPadding(false)
            }, matchWidth())

            addView(TextView(ctx).apply {
                text = value
                textSize = 13.5f * SDKTheme.current.fontSizeScale
                ekRegular()
                setTextColor(ThemeColors.buildPalette(ctx).textPrimary)
                setIncludeFontPadding(false)
            }, matchWidth().also { it.topMargin = ctx.dp(1) })
        }
    }

    private fun buildActionBar(ctx: Context): View {
        val bar = EKActionBar(ctx)
        val retakeBtn = ActionBarFactory.createSecondaryButton(
            ctx,
            ThemeColors.getThemeString(ctx, R.string.ek_ocr_review_retake)
        ) {
            onRetake?.invoke()
        }
        val confirmBtn = ActionBarFactory.createButton(
            ctx,
            ThemeColors.getThemeString(ctx, R.string.ek_ocr_review_confirm)
        ) {
            // Only forward the click once the back side is ready.
            // While pending, the button is disabled and visually faded.
            if (backSideReady) {
                onContinue?.invoke()
            }
        }

        val actionRow = LinearLayoutFactory.createLinearLayout(ctx, LinearLayout.HORIZONTAL).apply {
            // Equal weights on zero widths split the row evenly between retake and confirm, after
            // the 10dp gap.
            addView(retakeBtn, LinearLayout.LayoutParams(0, ctx.dp(50), 1f))
            addView(confirmBtn, LinearLayout.LayoutParams(0, ctx.dp(50), 1f).also {
                it.leftMargin = ctx.dp(10)
            })
        }
        bar.actionLayout.apply {
            // This clears anything already in actionLayout, so the two-button row is its only
            // child.
            removeAllViews()
            addView(actionRow, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ))
        }
        // Assign this before the markBackSideReady call below. Otherwise the initial enabled state
        // and alpha would not reach the confirm button.
        confirmButton = confirmBtn
        // Apply the current readiness to the confirm button and hint.
        markBackSideReady(backSideReady)
        return bar
    }

    // ── Public API ────────────────────────────────────────────────────────

    /**
     * Update the visible field values and rebuild the back-side thumbnail.
     *
     * @param fields Updated list of field triples; label and value are shown.
     * @param backImage Back-side image for the thumbnail; defaults to the
     *                  current one, and `null` shows the placeholder view.
     */
    fun updateFields(
        fields: List<Triple<String, String, Boolean>>,
        backImage: Bitmap? = this.backImage
    ) {
        this.ocrFields = fields
        this.backImage = backImage
        // The fields and back image are stored before this early return. Calls made while the
        // fragment has no context still take effect when the view is next built.
        val ctx = context ?: return

        // 1. Re-render the fields card in place.
        fieldsCard?.let { card ->
            card.removeAllViews()
            populateFieldsCard(ctx, card)
        }

        // 2. Swap the back-side thumbnail in place.
        thumbsRow?.let { row ->
            if (row.childCount == 2) {
                // childCount 2 == [front, back]. The back child is at
                // index 1. Replace it with a fresh thumbnail.
                val oldBack = row.getChildAt(1)
                val params = oldBack.layoutParams
                // Reusing the old layout params keeps the new back thumbnail at weight 1, 110dp
                // high and with the 10dp left margin. Fresh params would lose that sizing.
                row.removeViewAt(1)
                val newBack = buildThumb(ctx, backImage, CardSide.BACK)
                row.addView(newBack, params)
            }
        }
    }

    /**
     * Drive the back-side readiness indicator and the continue button.
     *
     * While pending, the hint is visible and the confirm button is disabled
     * (alpha 0.4). When ready, both flip back to normal states.
     */
    fun markBackSideReady(ready: Boolean) {
        backSideReady = ready
        confirmButton?.apply {
            isEnabled = ready
            alpha = if (ready) 1.0f else 0.4f
        }
        pendingHint?.visibility = if (ready) android.view.View.GONE else android.view.View.VISIBLE
    }
}
