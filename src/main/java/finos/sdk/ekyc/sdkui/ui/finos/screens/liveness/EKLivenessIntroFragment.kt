/*
 * Builds the introduction screen shown before a liveness check entirely in code, with no layout
 * XML. The screen stacks a step indicator, a scrollable body and a bottom action bar. The body
 * holds an oval illustration, a title, a subtitle chosen by mode, and four tip cards in two rows.
 * The host sets mode, onStart and onBack; mode is read only while the view is built, but the two
 * callbacks are looked up when tapped. The oval illustration paints its own gradient and dashed
 * outline beneath a drawn face and four corner dots.
 */
package finos.sdk.ekyc.sdkui.ui.finos.screens.liveness

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import finos.sdk.ekyc.R
import finos.sdk.ekyc.sdkui.ui.finos.base.EKBaseFragment
import finos.sdk.ekyc.sdkui.ui.finos.components.EKActionBar
import finos.sdk.ekyc.sdkui.ui.finos.design.SDKTheme
import finos.sdk.ekyc.sdkui.ui.finos.design.ThemeColors
import finos.sdk.obfuscated.ekyc.ActionBarFactory
import finos.sdk.obfuscated.ekyc.DpConverter
import finos.sdk.obfuscated.ekyc.LinearLayoutFactory
import finos.sdk.obfuscated.ekyc.ShapeDrawables
import finos.sdk.obfuscated.ekyc.StepIndicatorView
import finos.sdk.obfuscated.ekyc.TextStyler

/**
 * Screen fragment whose whole view tree comes from buildUI; it keeps no state besides the three
 * host-set properties.
 */
class EKLivenessIntroFragment : EKBaseFragment() {

    // ---- public config properties ----
    var mode: Mode = Mode.Active
    /**
     * Run by the action bar button at tap time; while null, a tap does nothing.
     */
    var onStart: (() -> Unit)? = null
    /**
     * Forwarded from the step indicator's back action, read at tap time, so it may be set after
     * the view exists.
     */
    var onBack: (() -> Unit)? = null

    /**
     * Changes only the subtitle text: Passive picks the passive subtitle and Active the default
     * one.
     */
    enum class Mode { Active, Passive }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // requireContext throws if the fragment is not attached; that holds while the view is
        // being created.
        return buildUI(requireContext())
    }

    private fun buildUI(ctx: Context): View {
        // Child order sets the screen: indicator at top, weighted scroll area, action bar pinned
        // at the bottom.
        return LinearLayoutFactory.createLinearLayout(ctx, LinearLayout.VERTICAL).apply {
            setBackgroundColor(ThemeColors.getInkColor(ctx))
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

            // ── Step indicator (step 2) ──────────────────────────────────────
            addView(
                StepIndicatorView(ctx).apply {
                    setActiveStep(2)
                    // The qualified this is needed because inside StepIndicatorView.apply a bare
                    // onBack names the indicator's own property, not this fragment's callback.
                    onBack = { this@EKLivenessIntroFragment.onBack?.invoke() }
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )

            // ── Scrollable body ──────────────────────────────────────────────
            val scrollView = ScrollView(ctx).apply {
                // Left false, so a body shorter than the viewport keeps its content height instead
                // of stretching.
                isFillViewport = false
            }
            val body = LinearLayoutFactory.createLinearLayout(ctx, LinearLayout.VERTICAL).apply {
                setPadding(dp(ctx, 24), dp(ctx, 20), dp(ctx, 24), dp(ctx, 24))
            }

            // The oval view takes its whole shape from this fixed 200 by 240 dp box, centered
            // horizontally.
            body.addView(
                LivenessIntroOvalView(ctx),
                LinearLayout.LayoutParams(dp(ctx, 200), dp(ctx, 240)).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                }
            )

            body.addView(
                TextView(ctx).apply {
                    text = ThemeColors.getThemeString(ctx, R.string.ek_liveness_intro_title)
                    TextStyler.applyTextScale(SDKTheme, 23f, this, this)
                    setTextColor(ThemeColors.buildPalette(ctx).titleColor)
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                },
                matchWidth().apply { topMargin = dp(ctx, 18) }
            )

            body.addView(
                TextView(ctx).apply {
                    // mode is read once here, so changing it after the view is built leaves the
                    // shown subtitle unchanged.
                    val resId = if (mode == Mode.Passive)
                        R.string.ek_liveness_intro_subtitle_passive
                    else
                        R.string.ek_liveness_intro_subtitle
                    text = ctx.getString(resId)
                    // The base size is scaled directly in sp; a fontSizeScale of 1.2 gives 14.5 ×
                    // 1.2 = 17.4 sp.
                    textSize = 14.5f * SDKTheme.current.fontSizeScale
                    setTextColor(ThemeColors.buildPalette(ctx).subtitleColor)
                    gravity = Gravity.CENTER
                    setLineSpacing(0f, 1.4f)
                },
                matchWidth().apply { topMargin = dp(ctx, 8) }
            )

            val topRow = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
            }
            val bottomRow = LinearLayoutFactory.createLinearLayout(ctx, LinearLayout.HORIZONTAL)

            // Each Triple is title string, description string, icon drawable; buildTipCell reads
            // first, second and third in that order, so reordering the fields mixes them up.
            val tips = listOf(
                Triple(
                    R.string.ek_liveness_intro_tip1,
                    R.string.ek_liveness_intro_tip1_desc,
                    R.drawable.ek_ic_sun
                ),
                Triple(
                    R.string.ek_liveness_intro_tip2,
                    R.string.ek_liveness_intro_tip2_desc,
                    R.drawable.ek_ic_eyeglasses
                ),
                Triple(
                    R.string.ek_liveness_intro_tip3,
                    R.string.ek_liveness_intro_tip3_desc,
                    R.drawable.ek_ic_eye
                ),
                Triple(
                    R.string.ek_liveness_intro_tip4,
                    R.string.ek_liveness_intro_tip4_desc,
                    R.drawable.ek_ic_hand_raised
                )
            )

            // Width 0 with weight 1 splits each row evenly after margins. For a 360 dp screen the
            // body is 312 dp wide; minus the 10 dp gap, each cell gets 151 dp.
            topRow.addView(
                buildTipCell(ctx, tips[0]),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            )
            topRow.addView(
                buildTipCell(ctx, tips[1]),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { leftMargin = dp(ctx, 10) }
            )
            bottomRow.addView(
                buildTipCell(ctx, tips[2]),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            )
            bottomRow.addView(
                buildTipCell(ctx, tips[3]),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { leftMargin = dp(ctx, 10) }
            )

            // 22 dp separates the tips from the subtitle, and 10 dp between rows matches the 10 dp
            // gap between cells.
            body.addView(topRow, matchWidth().apply { topMargin = dp(ctx, 22) })
            body.addView(
                bottomRow,
                matchWidth().apply { topMargin = dp(ctx, 10) }
            )

            // Wrap-content height lets the body grow past the viewport, which is what makes it
            // scroll.
            scrollView.addView(
                body,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            // Height 0 with weight 1 gives the scroll area all space the indicator and action bar
            // leave, keeping the bar on screen.
            addView(scrollView, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
            ))

            // ── Action bar ───────────────────────────────────────────────────
            addView(buildActionBar(ctx), LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
        }
    }

    /**
     * Builds one tip card: a bordered rounded box holding an icon tile, a title and a one-line
     * description, all taken from the Triple.
     */
    private fun buildTipCell(
        ctx: Context,
        data: Triple<Int, Int, Int>
    ): View {
        return LinearLayoutFactory.createLinearLayout(ctx, LinearLayout.VERTICAL).apply {
            // 12 dp rounded card filled with the surface color and a 1 dp palette border, re-read
            // from the theme for each cell.
            background = ShapeDrawables.createShapeDrawable(GradientDrawable.RECTANGLE).apply {
                cornerRadius = dp(ctx, 12).toFloat()
                setColor(ThemeColors.getSurfaceColor(ctx))
                setStroke(dp(ctx, 1), ThemeColors.buildPalette(ctx).borderColor)
            }
            setPadding(dp(ctx, 12), dp(ctx, 12), dp(ctx, 12), dp(ctx, 12))

            // Icon container
            val iconBox = FrameLayout(ctx).apply {
                background = ShapeDrawables.createShapeDrawable(GradientDrawable.RECTANGLE).apply {
                    cornerRadius = dp(ctx, 9).toFloat()
                    // The tile stays white whatever the theme; the 1 dp elevation casts its slight
                    // shadow from this background.
                    setColor(0xFFFFFFFF.toInt())
                }
                elevation = dp(ctx, 1).toFloat()
                addView(
                    ImageView(ctx).apply {
                        // setColorFilter with a single color tints the drawable's opaque pixels to
                        // the palette icon color.
                        setImageResource(data.third)
                        setColorFilter(ThemeColors.buildPalette(ctx).iconColor)
                        scaleType = ImageView.ScaleType.CENTER_INSIDE
                    },
                    FrameLayout.LayoutParams(dp(ctx, 16), dp(ctx, 16)).apply {
                        gravity = Gravity.CENTER
                    }
                )
            }
            // A 32 dp tile around a centered 16 dp icon leaves 8 dp on every side.
            addView(iconBox, LinearLayout.LayoutParams(dp(ctx, 32), dp(ctx, 32)))

            addView(
                TextView(ctx).apply {
                    text = ctx.getString(data.first)
                    TextStyler.applyTextScale(SDKTheme, 13.5f, this, this)
                    setTextColor(ThemeColors.buildPalette(ctx).titleColor)
                    includeFontPadding = false
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(ctx, 8) }
            )

            addView(
                TextView(ctx).apply {
                    text = ctx.getString(data.second)
                    textSize = 12f * SDKTheme.current.fontSizeScale
                    setTextColor(ThemeColors.buildPalette(ctx).subtitleColor)
                    // Descriptions longer than one line are cut at the cell width.
                    maxLines = 1
                    includeFontPadding = false
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(ctx, 1) }
            )
        }
    }

    private fun buildActionBar(ctx: Context): View {
        // The button label comes from the theme strings, and the click lambda reads onStart only
        // when tapped.
        return ActionBarFactory.createActionBar(
            ctx,
            ThemeColors.getThemeString(ctx, R.string.ek_liveness_intro_start)
        ) { onStart?.invoke() }
    }

    // =========================================================================
    // LivenessIntroOvalView — oval frame with dashed border, corner dots and a drawn face.
    // =========================================================================
    class LivenessIntroOvalView(ctx: Context) : android.widget.FrameLayout(ctx) {

        /**
         * Two dp stroke dashed as 6 dp on and 4 dp off, both converted to pixels, with no phase
         * offset.
         */
        private val dashPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = ThemeColors.getCardColor(ctx)
            strokeWidth = DpConverter.dpToPx(ctx, 2f)
            pathEffect = DashPathEffect(
                floatArrayOf(DpConverter.dpToPx(ctx, 6f), DpConverter.dpToPx(ctx, 4f)),
                0f
            )
        }
        private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        /**
         * oval and path are reused by every onDraw, so each draw resets them rather than
         * allocating new ones.
         */
        private val oval = RectF()
        private val path = Path()
        /**
         * The soft primary is captured once at construction, while the surface color at the
         * gradient's end is read on every draw.
         */
        private val primarySoft = ThemeColors.buildPalette(ctx).primarySoft

        init {
            // A ViewGroup skips onDraw by default; without this the gradient fill and dashed
            // outline would never be painted.
            setWillNotDraw(false)
            // Face is 110 by 130 dp and centered, leaving room inside the 200 by 240 dp oval.
            addView(
                FaceView(ctx),
                android.widget.FrameLayout.LayoutParams(
                    DpConverter.dpToPx(ctx, 110f).toInt(),
                    DpConverter.dpToPx(ctx, 130f).toInt()
                ).apply { gravity = Gravity.CENTER }
            )
            // 4 corner dots
            for (g in listOf(
                Gravity.TOP or Gravity.START,
                Gravity.TOP or Gravity.END,
                Gravity.BOTTOM or Gravity.START,
                Gravity.BOTTOM or Gravity.END
            )) {
                // Each gravity places one 10 dp dot in a corner; setting all four margins insets
                // it 10 dp from whichever two edges that gravity touches.
                addView(
                    android.view.View(ctx).apply {
                        background = ShapeDrawables.createShapeDrawable(GradientDrawable.OVAL).apply {
                            setColor(ThemeColors.buildPalette(ctx).iconColor)
                        }
                    },
                    android.widget.FrameLayout.LayoutParams(
                        DpConverter.dpToPx(ctx, 10f).toInt(),
                        DpConverter.dpToPx(ctx, 10f).toInt()
                    ).apply {
                        this.gravity = g
                        topMargin = DpConverter.dpToPx(ctx, 10f).toInt()
                        leftMargin = DpConverter.dpToPx(ctx, 10f).toInt()
                        rightMargin = DpConverter.dpToPx(ctx, 10f).toInt()
                        bottomMargin = DpConverter.dpToPx(ctx, 10f).toInt()
                    }
                )
            }
        }

        override fun onDraw(canvas: Canvas) {
            // onDraw runs before the children are drawn, so the face and dots sit on top of this
            // fill and outline.
            super.onDraw(canvas)
            val w = width.toFloat()
            val h = height.toFloat()
            // Inset 2 pixels from every edge of the view.
            oval.set(2f, 2f, w - 2f, h - 2f)
            // Vertical fill from the soft primary color to the surface color.
            fillPaint.shader = LinearGradient(
                0f, 0f, 0f, h,
                intArrayOf(primarySoft, ThemeColors.getSurfaceColor(context)),
                null, Shader.TileMode.CLAMP
            )
            // Corner radii of half the view's width and height turn the round rect into a full
            // ellipse; for 200 by 240 they are 100 and 120.
            canvas.drawRoundRect(oval, w / 2f, h / 2f, fillPaint)
            // dashed oval outline
            path.reset()
            // Same rectangle and radii as the fill, so the dashes trace the fill's edge; reset
            // keeps outlines from piling up across draws.
            path.addRoundRect(oval, w / 2f, h / 2f, Path.Direction.CW)
            canvas.drawPath(path, dashPaint)
        }
    }

    // Stylized face: skin-toned oval with two eye bars and one lower bar.
    class FaceView(ctx: Context) : View(ctx) {
        private val skinPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        private val featurePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        private val rect = RectF()
        init { setLayerType(LAYER_TYPE_SOFTWARE, null) }
        override fun onDraw(canvas: Canvas) {
            val w = width.toFloat(); val h = height.toFloat()
            // Two skin colors run from top to bottom, rebuilt into a new gradient on every draw.
            val skin = intArrayOf(0xFFD4B598.toInt(), 0xFFB78F6A.toInt())
            skinPaint.shader = LinearGradient(0f, 0f, 0f, h, skin, null, Shader.TileMode.CLAMP)
            rect.set(0f, 0f, w, h)
            // The horizontal radius is half the width and the vertical one is 55 percent of the
            // height, giving a rounded face shape.
            canvas.drawRoundRect(rect, w / 2f, h * 0.55f, skinPaint)
            // Eyes
            featurePaint.color = Color.argb(153, 20, 10, 5)
            // For a 110 by 130 view each eye is 14.3 by 6.5, with its top 44.2 down. The right eye
            // ends at 0.80w, mirroring the left eye's 0.20w start.
            val eyeW = w * 0.13f; val eyeH = h * 0.05f; val eyeY = h * 0.34f
            // A corner radius equal to the eye height rounds both ends of the bar fully.
            canvas.drawRoundRect(RectF(w * 0.20f, eyeY, w * 0.20f + eyeW, eyeY + eyeH), eyeH, eyeH, featurePaint)
            canvas.drawRoundRect(RectF(w * 0.67f, eyeY, w * 0.67f + eyeW, eyeY + eyeH), eyeH, eyeH, featurePaint)
            // Horizontally centered lower bar
            featurePaint.color = Color.argb(127, 20, 10, 5)
            // centerGap is (w − 0.2w) / 2 = 0.4w, so the bar spans 0.4w to 0.6w; at w = 110 that
            // is 44 to 66, starting 80.6 down.
            val lowerBarH = h * 0.03f; val centerGap = (w - w * 0.20f) / 2f; val lowerBarY = h * 0.62f
            canvas.drawRoundRect(RectF(centerGap, lowerBarY, centerGap + w * 0.20f, lowerBarY + lowerBarH), lowerBarH, lowerBarH, featurePaint)
        }
    }
}
