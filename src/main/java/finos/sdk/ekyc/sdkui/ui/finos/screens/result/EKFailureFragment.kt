/*
 * Builds the eKYC failure screen entirely in code. onCreateView calls buildUI, which puts a hero,
 * an optional image row, a meta card, tips and an optional contact button into a ScrollView, and
 * pins an action bar below it. The public vars hold the reason, copy overrides, images and
 * callbacks. They must be set before the view is created, because the builders read them only once
 * at build time and nothing rebuilds the view when they change later. content() turns the current
 * reason into a title, description, stage and code; the hero, meta card and tips all read it, and
 * the tips pick their list by matching the stage text. buildHero stores the ✕ circle in xCircle so
 * that onResume can replay its pop-in animation.
 */
package finos.sdk.ekyc.sdkui.ui.finos.screens.result

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.core.view.WindowCompat
import finos.sdk.core.constant.EKStrings
import finos.sdk.core.constant.SDKFinOS
import finos.sdk.ekyc.R
import finos.sdk.ekyc.sdkui.ui.finos.base.EKBaseFragment
import finos.sdk.ekyc.sdkui.ui.finos.components.EKActionBar
import finos.sdk.ekyc.sdkui.ui.finos.design.SDKTheme
import finos.sdk.ekyc.sdkui.ui.finos.design.ThemeColors
import finos.sdk.ekyc.sdkui.ui.finos.design.applyStatusBarTopPad
import finos.sdk.ekyc.sdkui.ui.finos.design.ekBold
import finos.sdk.ekyc.sdkui.ui.finos.design.ekMono
import finos.sdk.obfuscated.ekyc.ActionBarFactory
import finos.sdk.obfuscated.ekyc.CardSide
import finos.sdk.obfuscated.ekyc.IdCardView
import finos.sdk.obfuscated.ekyc.LinearLayoutFactory
import finos.sdk.obfuscated.ekyc.RadialGlowView
import finos.sdk.obfuscated.ekyc.ShapeDrawables
import finos.sdk.obfuscated.ekyc.TextStyler
import finos.sdk.obfuscated.ekyc.UiDesignBridge
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * eKYC verification failure screen.
 *
 * Layout:
 *  - Radial glow background behind a ✕ circle
 *  - Title + description for the current [reason]
 *  - Optional captured image row (portrait/selfie, else front/back)
 *  - Meta card: Stage, Ref code, Time
 *  - Tips picked by stage (NFC / liveness-face / OCR)
 *  - "Contact support" button (hidden when the theme sets hideContactSupport)
 *  - Action bar: Done (secondary) + Retry (primary), or Done only when [onRetry] is null
 */
class EKFailureFragment : EKBaseFragment() {

    /**
     * The three specific reasons have fixed stage and code strings in content(), while Generic
     * takes its copy from the generic* fields and falls back to defaults.
     */
    enum class Reason { FaceMismatch, ChipReadFailed, DocumentExpired, Generic }

    /** Reason that triggered the failure — drives the diagnostics card + tips. */
    var reason: Reason = Reason.FaceMismatch

    /** Fallback reference code for [Reason.Generic] when [genericCode] is null. */
    var issueCode: String? = null

    /** Copy used for [Reason.Generic]; null values fall back to defaults. */
    var genericTitle: String? = null
    var genericDesc: String? = null
    /**
     * genericStage also chooses the tips. With the empty default it contains neither "nfc",
     * "liveness" nor "face", so a Generic failure with no stage shows the OCR tips.
     */
    var genericStage: String? = null
    /**
     * The Ref row uses genericCode first, then issueCode; when both are null it shows an empty
     * value.
     */
    var genericCode: String? = null

    /** Re-scan / Done callbacks. */
    var onRetry: (() -> Unit)? = null
    /**
     * onClose is wired to Done in both action bar variants; when it is null, Done does nothing.
     */
    var onClose: (() -> Unit)? = null

    /** Contact-support callback. */
    var onContact: (() -> Unit)? = null

    /** Captured document images, shown when no portrait/selfie image is set. */
    var frontImage: Bitmap? = null
    /**
     * frontImage and backImage are only read when idPortraitImage and selfieImage are both null.
     * If only one of the two is set, it fills the whole row and is fitted rather than cropped.
     */
    var backImage: Bitmap? = null

    /** Field-specific images for match/no-match failures. */
    var idPortraitImage: Bitmap? = null
    /**
     * Setting either portrait or selfie switches the row into pair mode, and front/back are then
     * ignored. For example, selfie set, portrait null and front set shows only the selfie.
     */
    var selfieImage: Bitmap? = null

    /**
     * Set by buildHero during onCreateView and read by onResume; it stays null until the view has
     * been built.
     */
    private var xCircle: View? = null

    // ── Content per reason ────────────────────────────────────────────────────
    data class ReasonContent(val title: String, val desc: String, val stage: String, val code: String)

    /**
     * Evaluated again on every call, so the hero, meta card and tips each resolve their strings
     * separately against the same reason. Generic falls back to the face-mismatch title and
     * description when its overrides are null.
     */
    private fun content(ctx: Context) = when (reason) {
        Reason.FaceMismatch   -> ReasonContent(ThemeColors.getThemeString(ctx, R.string.ek_failure_title_mismatch), ThemeColors.getThemeString(ctx, R.string.ek_failure_desc_mismatch), "Liveness · Face match", "E-LIV-203")
        Reason.ChipReadFailed -> ReasonContent(ThemeColors.getThemeString(ctx, R.string.ek_failure_title_chip),     ThemeColors.getThemeString(ctx, R.string.ek_failure_desc_chip),     "NFC", "E-NFC-110")
        Reason.DocumentExpired -> ReasonContent(ThemeColors.getThemeString(ctx, R.string.ek_failure_title_expired), ThemeColors.getThemeString(ctx, R.string.ek_failure_desc_expired), "OCR", "E-OCR-007")
        Reason.Generic        -> ReasonContent(genericTitle ?: ThemeColors.getThemeString(ctx, R.string.ek_failure_title_mismatch),                       genericDesc ?: ThemeColors.getThemeString(ctx, R.string.ek_failure_desc_mismatch),                     genericStage ?: "",           genericCode ?: issueCode ?: "")
    }

    // ── Build ─────────────────────────────────────────────────────────────────
    private fun buildUI(ctx: Context): View {
        // Root column filling the parent: a weighted scroll area on top and the action bar under
        // it.
        val root = LinearLayoutFactory.createLinearLayout(ctx, android.widget.LinearLayout.VERTICAL).apply {
            setBackgroundColor(ThemeColors.getInkColor(ctx))
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        // Scrollable content
        val scroll = ScrollView(ctx).apply { isFillViewport = false }
        // Holds every scrollable section in order: hero, images, meta card, tips and contact
        // button.
        val content = LinearLayoutFactory.createLinearLayout(ctx, android.widget.LinearLayout.VERTICAL)

        content.addView(buildHero(ctx), matchWidth())

        // Captured-images grid (optional)
        val grid = buildThumbnailRow(ctx)
        // buildThumbnailRow returns null when it has no image to show, so both the row and its
        // margins are left out.
        if (grid != null) {
            // Portrait/selfie thumbnails get a taller row than document images
            val isPaired = idPortraitImage != null || selfieImage != null
            // Pair mode gets 200dp for face images; front/back card images get 110dp.
            val heightDp = if (isPaired) 200 else 110
            val gridLp = LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, dp(ctx, heightDp)).apply {
                leftMargin = dp(ctx, 20); rightMargin = dp(ctx, 20)
                topMargin = dp(ctx, 12); bottomMargin = dp(ctx, 4)
            }
            content.addView(grid, gridLp)
        }

        // Diagnostics meta card
        content.addView(buildMetaCard(ctx), android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            leftMargin = dp(ctx, 20); rightMargin = dp(ctx, 20)
            topMargin = dp(ctx, 4)
        })

        // Tips
        content.addView(buildTipsBlock(ctx), android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            leftMargin = dp(ctx, 20); rightMargin = dp(ctx, 20)
            topMargin = dp(ctx, 16)
        })

        // Contact
        if (!SDKTheme.current.hideContactSupport) {
            // Shown only when the theme's hideContactSupport is false; the button is 44dp tall,
            // and its bottom margin separates it from the action bar.
            content.addView(buildContactButton(ctx), android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, dp(ctx, 44)).apply {
                leftMargin = dp(ctx, 20); rightMargin = dp(ctx, 20)
                topMargin = dp(ctx, 16); bottomMargin = dp(ctx, 20)
            })
        }

        // WRAP_CONTENT height lets the column grow past the screen, so that the ScrollView
        // scrolls.
        scroll.addView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Zero height with weight 1 makes the scroll area take all the height the action bar
        // leaves, which keeps the bar pinned at the bottom.
        root.addView(scroll, android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        // Added after the scroll area, so it always sits below the content and does not scroll
        // with it.
        root.addView(buildActionBar(ctx), android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT))

        return root
    }

    // ── Hero: radial glow + ✕ circle + title + desc ──────────────────────────
    private fun buildHero(ctx: Context): View {
        val c = content(ctx)
        // FrameLayout that layers the glow view behind the column holding the circle and texts.
        val host = android.widget.FrameLayout(ctx)

        // Glow background
        host.addView(
            RadialGlowView(ctx, UiDesignBridge.getDesignTheme(ThemeColors, ctx, "ctx", ctx).glowCenterColor, ThemeColors.buildPalette(ctx).glowEdgeColor),
            android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT)
        )

        // Centered column; its 28dp bottom padding gives the description space above the glow's
        // lower edge.
        val inner = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, 0, 0, dp(ctx, 28))
            applyStatusBarTopPad(32)
        }

        // ✕ circle
        val circle = android.widget.FrameLayout(ctx).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(ThemeColors.buildPalette(ctx).circleColor)
            }
            // A 14dp elevation casts a shadow under the circle over the glow.
            elevation = dp(ctx, 14).toFloat()
        }
        // Kept so onResume can animate this exact view; onResume first shrinks and hides it, then
        // runs the animation.
        xCircle = circle
        circle.addView(
            ImageView(ctx).apply {
                setImageResource(R.drawable.ek_ic_xmark)
                // The icon is tinted opaque white whatever the theme palette.
                setColorFilter(0xFFFFFFFF.toInt())
                scaleType = ImageView.ScaleType.FIT_CENTER
            },
            android.widget.FrameLayout.LayoutParams(dp(ctx, 44), dp(ctx, 44)).apply { gravity = Gravity.CENTER }
        )
        // 96dp circle with the 44dp icon centered inside it.
        inner.addView(circle, android.widget.LinearLayout.LayoutParams(dp(ctx, 96), dp(ctx, 96)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        })

        // Title
        inner.addView(
            android.widget.TextView(ctx).apply {
                text = c.title
                TextStyler.applyTextScale(SDKTheme, 24f, this, this)
                setTextColor(ThemeColors.buildPalette(ctx).titleColor)
                gravity = Gravity.CENTER
                includeFontPadding = false
            },
            android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(ctx, 18); leftMargin = dp(ctx, 28); rightMargin = dp(ctx, 28)
            }
        )

        // Description
        inner.addView(
            android.widget.TextView(ctx).apply {
                text = c.desc
                // Unlike the title, the size here is scaled directly: with fontSizeScale 1.2, 14.5
                // becomes 17.4sp.
                textSize = 14.5f * SDKTheme.current.fontSizeScale
                setTextColor(ThemeColors.buildPalette(ctx).bodyColor)
                gravity = Gravity.CENTER
                setLineSpacing(0f, 1.4f)
            },
            android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(ctx, 8); leftMargin = dp(ctx, 28); rightMargin = dp(ctx, 28)
            }
        )

        // With a wrap-content column, the host's height follows the text, and the match-parent
        // glow covers exactly that area.
        host.addView(inner, android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.WRAP_CONTENT))
        return host
    }

    // ── Meta card: Stage / Ref / Time ─────────────────────────────────────────
    private fun buildMetaCard(ctx: Context): View {
        // Supplies the stage and code values for the first two rows.
        val c = content(ctx)

        val card = LinearLayoutFactory.createLinearLayout(ctx, android.widget.LinearLayout.VERTICAL)
        card.background = ShapeDrawables.createShapeDrawable(GradientDrawable.RECTANGLE).apply {
            cornerRadius = dp(ctx, 14).toFloat()
            setColor(ThemeColors.getSurfaceColor(ctx))
            setStroke(dp(ctx, 1), ThemeColors.buildPalette(ctx).borderColor)
        }
        card.setPadding(dp(ctx, 14), dp(ctx, 14), dp(ctx, 14), dp(ctx, 14))

        card.addView(metaRow(ctx, ThemeColors.getThemeString(ctx, R.string.ek_failure_label_stage), c.stage, false), matchWidth())
        // mono is true only for the Ref row, so the code gets the monospaced style and the other
        // values are bold.
        card.addView(metaRow(ctx, ThemeColors.getThemeString(ctx, R.string.ek_failure_label_ref), c.code, true), matchWidth().apply { topMargin = dp(ctx, 8) })
        // Day, short month name, year and 24-hour time in the device locale. The time is taken
        // when the view is built, not when the failure happened.
        val timeFormat = SimpleDateFormat("dd MMM yyyy · HH:mm", Locale.getDefault())
        card.addView(metaRow(ctx, ThemeColors.getThemeString(ctx, R.string.ek_failure_label_time), timeFormat.format(Date()), false), matchWidth().apply { topMargin = dp(ctx, 8) })
        return card
    }

    /**
     * The label gets weight 1 and takes all spare width; the value wraps its text and is
     * right-aligned, so values line up on the card's end edge.
     */
    private fun metaRow(ctx: Context, label: String, value: String, mono: Boolean): View {
        val row = LinearLayoutFactory.createLinearLayout(ctx, android.widget.LinearLayout.HORIZONTAL)
        row.addView(
            android.widget.TextView(ctx).apply {
                setText(label)
                textSize = 13f * SDKTheme.current.fontSizeScale
                setTextColor(ThemeColors.buildPalette(ctx).bodyColor)
            },
            android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        )
        row.addView(
            android.widget.TextView(ctx).apply {
                setText(value)
                textSize = 13f * SDKTheme.current.fontSizeScale
                if (mono) ekMono() else ekBold()
                setTextColor(ThemeColors.buildPalette(ctx).titleColor)
                gravity = Gravity.END
            },
            android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT)
        )
        return row
    }

    // ── Tips list ─────────────────────────────────────────────────────────────
    private fun buildTipsBlock(ctx: Context): View {
        val outer = LinearLayoutFactory.createLinearLayout(ctx, android.widget.LinearLayout.VERTICAL)

        outer.addView(
            android.widget.TextView(ctx).apply {
                // The heading is upper-cased in the default locale after the theme string is
                // resolved.
                text = ThemeColors.getThemeString(ctx, R.string.ek_failure_tip_title).uppercase()
                TextStyler.applyTextScale(SDKTheme, 12f, this, this)
                setTextColor(ThemeColors.buildPalette(ctx).bodyColor)
                letterSpacing = 0.04f
                setPadding(dp(ctx, 4), 0, dp(ctx, 4), dp(ctx, 8))
            },
            matchWidth()
        )

        // The stage is lowercased so the substring checks below match "NFC" or "Liveness · Face
        // match" in any case.
        val stage = content(ctx).stage.lowercase(Locale.getDefault())
        // language is null when optionConfig is null, and it is passed to EKStrings unchanged.
        val language = SDKFinOS.ekycConfigSDK.optionConfig?.language
        // The checks run in order, so "nfc" wins first. For example, "Liveness · Face match"
        // contains "liveness" and gets the liveness tips, "OCR" matches neither and gets the OCR
        // tips, and "NFC" gets the NFC tips.
        val tips = when {
            stage.contains("nfc") -> EKStrings.getNfcTips(language)
            !stage.contains("liveness") && !stage.contains("face") -> EKStrings.getOcrTips(language)
            else  -> EKStrings.getLivenessTips(language)
        }
        // Badges count from 1. Every row except the first gets an 8dp top margin, so there is no
        // gap above the first tip.
        tips.forEachIndexed { i, text ->
            outer.addView(
                buildTipRow(ctx, i + 1, text),
                matchWidth().also { if (i > 0) it.topMargin = dp(ctx, 8) }
            )
        }
        return outer
    }

    /**
     * One tip: a fixed 18dp numbered circle, with the text taking the remaining width by weight 1
     * so long tips wrap.
     */
    private fun buildTipRow(ctx: Context, n: Int, text: String): View {
        val row = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            background = ShapeDrawables.createShapeDrawable(GradientDrawable.RECTANGLE).apply {
                cornerRadius = dp(ctx, 10).toFloat()
                setColor(ThemeColors.getInkColor(ctx))
                setStroke(dp(ctx, 1), ThemeColors.buildPalette(ctx).borderColor)
            }
            setPadding(dp(ctx, 10), dp(ctx, 10), dp(ctx, 10), dp(ctx, 10))
        }

        // Number badge
        val badge = android.widget.FrameLayout(ctx).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(ThemeColors.buildPalette(ctx).badgeColor)
            }
        }
        badge.addView(
            android.widget.TextView(ctx).apply {
                setText(n.toString())
                TextStyler.applyTextScale(SDKTheme, 11f, this, this)
                setTextColor(ThemeColors.buildPalette(ctx).badgeTextColor)
                gravity = Gravity.CENTER
            },
            android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT)
        )
        // The badge is fixed at 18dp square, and the oval background keeps it circular.
        row.addView(badge, android.widget.LinearLayout.LayoutParams(dp(ctx, 18), dp(ctx, 18)).apply { rightMargin = dp(ctx, 10) })

        row.addView(
            android.widget.TextView(ctx).apply {
                setText(text)
                textSize = 13.5f * SDKTheme.current.fontSizeScale
                // Tip text uses the accent color, not the body color the other secondary text
                // uses.
                setTextColor(ThemeColors.buildPalette(ctx).accentColor)
            },
            android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        )
        return row
    }

    // ── Contact support button ───────────────────────────────────────────────
    private fun buildContactButton(ctx: Context): View {
        return android.widget.Button(ctx).apply {
            setText(ThemeColors.getThemeString(ctx, R.string.ek_failure_contact))
            setTextColor(ThemeColors.buildPalette(ctx).accentColor)
            textSize = 14f * SDKTheme.current.fontSizeScale
            ekBold()
            // Keeps the string's own casing instead of the Button default of all caps.
            isAllCaps = false
            // Clearing the state list animator removes the platform's press elevation, so the
            // outlined button stays flat.
            stateListAnimator = null
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(ctx, 12).toFloat()
                setColor(android.graphics.Color.TRANSPARENT)
                setStroke(dp(ctx, 1), ThemeColors.buildPalette(ctx).borderColor)
            }
            // Does nothing when onContact is null.
            setOnClickListener { onContact?.invoke() }
        }
    }

    // ── Action bar: Re-scan + Done (or just Done when no retry) ──────────────
    private fun buildActionBar(ctx: Context): View {
        val doneText = ThemeColors.getThemeString(ctx, R.string.ek_failure_close)
        // onRetry is checked only here at build time; assigning it after the view exists does not
        // add a Retry button.
        return if (onRetry == null) {
            // Retry disabled — Done only
            ActionBarFactory.createActionBar(ctx, doneText) { onClose?.invoke() }
        } else {
            // Done has weight 1 and Retry weight 2, so Retry gets about two thirds of the width
            // left after the 10dp scaled gap.
            EKActionBar(ctx).apply {
                actionLayout.addView(
                    ActionBarFactory.createSecondaryButton(ctx, doneText) { onClose?.invoke() },
                    android.widget.LinearLayout.LayoutParams(0, ThemeColors.getScaledSpacing(ctx, 52), 1f)
                )
                actionLayout.addView(
                    ActionBarFactory.createButton(ctx, ThemeColors.getThemeString(ctx, R.string.ek_failure_retry)) { onRetry?.invoke() },
                    android.widget.LinearLayout.LayoutParams(0, ThemeColors.getScaledSpacing(ctx, 52), 2f).apply { leftMargin = ThemeColors.getScaledSpacing(ctx, 10) }
                )
            }
        }
    }

    // ── Captured-images grid ─────────────────────────────────────────────────
    private fun buildThumbnailRow(ctx: Context): View? {
        // Pair mode picks portrait and selfie over front and back as soon as either face image is
        // present.
        val usePairs = idPortraitImage != null || selfieImage != null
        val left  = if (usePairs) idPortraitImage else frontImage
        val right = if (usePairs) selfieImage     else backImage
        // No image in the chosen pair returns null, and buildUI then leaves the row out.
        if (left == null && right == null) return null

        val row = LinearLayoutFactory.createLinearLayout(ctx, android.widget.LinearLayout.HORIZONTAL)
        // With both images, two equal-weight tiles share the row. contain is usePairs, so face
        // images are fitted and card images are center-cropped.
        if (left != null && right != null) {
            row.addView(buildThumb(ctx, left,  CardSide.FRONT, usePairs), android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1f))
            row.addView(buildThumb(ctx, right, if (usePairs) CardSide.FRONT else CardSide.BACK, usePairs),  android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply { leftMargin = dp(ctx, 10) })
        } else {
            // Exactly one of left and right is non-null here, and contain=true fits it whole
            // inside a full-width tile.
            val only = left ?: right
            row.addView(buildThumb(ctx, only, CardSide.FRONT, contain = true),  android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT))
        }
        return row
    }

    /**
     * With a bitmap, it shows the image fitted or cropped according to contain. With null, it
     * draws an IdCardView of the given side, inset 6dp, on the same rounded card background.
     */
    private fun buildThumb(ctx: Context, bitmap: Bitmap?, side: CardSide, contain: Boolean = false): View {
        val host = android.widget.FrameLayout(ctx).apply {
            background = ShapeDrawables.createShapeDrawable(GradientDrawable.RECTANGLE).apply {
                cornerRadius = dp(ctx, 10).toFloat()
                setColor(ThemeColors.getSurfaceColor(ctx))
                setStroke(dp(ctx, 1), ThemeColors.buildPalette(ctx).borderColor)
            }
            // Clips children to the background's rounded outline, so cropped images get the 10dp
            // rounded corners.
            clipToOutline = true
        }
        if (bitmap != null) {
            host.addView(
                ImageView(ctx).apply {
                    setImageBitmap(bitmap)
                    scaleType = if (contain) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
                },
                android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT)
            )
        } else {
            host.addView(
                IdCardView(ctx).apply { this.side = side },
                android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT).apply {
                    val m = dp(ctx, 6)
                    leftMargin = m; rightMargin = m; topMargin = m; bottomMargin = m
                }
            )
        }
        return host
    }

    // ── Fragment lifecycle ────────────────────────────────────────────────────
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        buildUI(requireContext())

    override fun onResume() {
        super.onResume()
        // Asks for dark status-bar icons, for a light status-bar background.
        activity?.window?.let { WindowCompat.getInsetsController(it, it.decorView).isAppearanceLightStatusBars = true }
        // Pop-in animation for the ✕ circle
        xCircle?.let { v ->
            v.scaleX = 0.4f; v.scaleY = 0.4f; v.alpha = 0f
            // The scale keyframes go 0.4 → 1.08 → 1 and, with the OvershootInterpolator, give a
            // pop past full size before settling. Because this runs in onResume, the 400ms pop
            // replays whenever the fragment resumes, such as on returning from the background.
            val sx = ObjectAnimator.ofFloat(v, "scaleX", 0.4f, 1.08f, 1f)
            val sy = ObjectAnimator.ofFloat(v, "scaleY", 0.4f, 1.08f, 1f)
            val a  = ObjectAnimator.ofFloat(v, "alpha",  0f,   1f)
            AnimatorSet().apply { playTogether(sx, sy, a); duration = 400; interpolator = OvershootInterpolator() }.start()
        }
    }
}
