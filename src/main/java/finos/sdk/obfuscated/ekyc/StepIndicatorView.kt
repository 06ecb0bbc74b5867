/*
 * Builds a header of three numbered step circles with labels, joined by two dashed connectors,
 * plus a back chevron and a bottom divider rule. The constructor creates all views once in
 * buildLayout and keeps each step's circle, number, ring and label in parallel lists indexed 0 to
 * 2. setActiveStep rewrites the three-entry state array, and refreshSteps then restyles every
 * circle, ring, label and connector from it. Clicks on the chevron are forwarded to onBack.
 */
package finos.sdk.obfuscated.ekyc

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import finos.sdk.ekyc.R
import finos.sdk.ekyc.sdkui.ui.finos.design.FontCache
import finos.sdk.ekyc.sdkui.ui.finos.design.SDKTheme
import finos.sdk.ekyc.sdkui.ui.finos.design.ThemeColors
import finos.sdk.ekyc.sdkui.ui.finos.design.applyStatusBarTopPad

/**
 * Three-step progress indicator header with a back chevron.
 *
 * Each step is a circle (done → check mark on the success color, active → white number
 * with a spinning loading ring, pending → muted number) with a label below it; the
 * steps are joined by dashed connectors.
 *
 * Steps: 0 idcard, 1 chip, 2 video; an index of 3 marks all steps done.
 * Rendered on the [ThemeColors] palette, with Geist fonts as fallback.
 */
class StepIndicatorView(context: Context) : FrameLayout(context) {

    /**
     * Invoked by the back chevron's click listener; when onBack is null the click does nothing.
     */
    private fun onBackClicked(view: View) { this.onBack?.invoke() }

    /**
     * Starts with step 0 active, the same array setActiveStep(0) would produce, and is first
     * rendered by the refreshSteps call at the end of buildLayout.
     */
    private var stepStates: Array<StepState> = arrayOf(StepState.Active, StepState.Pending, StepState.Pending)
    /**
     * Holds the inner 30dp circles rather than the 46dp frames around them, because refreshSteps
     * recolors their GradientDrawable backgrounds and adds or removes their check mark child.
     */
    private val circleFrames = ArrayList<FrameLayout>()
    private val numberViews = ArrayList<TextView>()
    private val ringViews = ArrayList<LoadingRingView>()
    private val labelViews = ArrayList<TextView>()
    /**
     * Two entries only: connector 0 joins steps 0 and 1, connector 1 joins steps 1 and 2.
     */
    private val connectorViews = ArrayList<DashedDividerView>()
    private val stepLabels: Array<String>
    var onBack: (() -> Unit)? = null

    init {
        // Set before buildLayout runs, because each step label's text is read from this array
        // while the views are built.
        this.stepLabels = arrayOf(
            ThemeColors.getThemeString(context, R.string.ek_step_idcard),
            ThemeColors.getThemeString(context, R.string.ek_step_chip),
            ThemeColors.getThemeString(context, R.string.ek_step_video)
        )
        this.setBackgroundColor(ThemeColors.buildPalette(context).background)
        applyStatusBarTopPad()
        // Reuses the current left, top and right padding so only the bottom changes, leaving the
        // top pad applied just above intact.
        this.setPadding(this.paddingLeft, this.paddingTop, this.paddingRight, ThemeColors.getScaledSpacing(context, 10))
        this.buildLayout(context)
    }

    fun setActiveStep(stepIndex: Int) {
        // Steps below the index become Done, the index itself Active and the rest Pending; for
        // example 1 gives Done, Active, Pending, 3 or more marks all three Done, and a negative
        // index leaves all Pending.
        this.stepStates = Array(3) { index ->
            when {
                index < stepIndex -> StepState.Done
                index == stepIndex -> StepState.Active
                else -> StepState.Pending
            }
        }
        this.refreshSteps()
    }

    private fun buildLayout(context: Context) {
        // Back chevron, 44×44 hit target: bare ink glyph, no background.
        val backButton = ImageButton(context).apply {
            setImageResource(R.drawable.ek_ic_chevron_left)
            contentDescription = context.getString(R.string.ek_common_back)
            background = null
            setColorFilter(UiDesignBridge.getDesignTheme(ThemeColors, context, "ctx", context).ink)
            setOnClickListener { this@StepIndicatorView.onBackClicked(it) }
            setPadding(
                ThemeColors.getScaledSpacing(context, 12),
                ThemeColors.getScaledSpacing(context, 12),
                ThemeColors.getScaledSpacing(context, 12),
                ThemeColors.getScaledSpacing(context, 12)
            )
        }
        this.addView(backButton, LayoutParams(
            ThemeColors.getScaledSpacing(context, 44), ThemeColors.getScaledSpacing(context, 44)
        ).apply {
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            leftMargin = ThemeColors.getScaledSpacing(context, 6)
        })

        // Centered step indicator.
        val stepRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        // Each pass builds one step column and, after steps 0 and 1, a connector, so the row ends
        // with five weighted children.
        for (index in 0..2) {
            val stepColumn = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
            }
            val circleFrame = FrameLayout(context)
            // LoadingRing behind the circle, 46dp.
            val loadingRing = LoadingRingView(context)
            // The ring is added to the frame before the circle, and FrameLayout draws children in
            // that order, so the 46dp ring shows around the 30dp circle.
            circleFrame.addView(loadingRing, FrameLayout.LayoutParams(
                ThemeColors.getScaledSpacing(context, 46),
                ThemeColors.getScaledSpacing(context, 46)
            ).apply { this.gravity = Gravity.CENTER })
            this.ringViews.add(loadingRing)

            // The 30dp step circle.
            val circle = FrameLayout(context).apply {
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL }
            }
            circleFrame.addView(circle, FrameLayout.LayoutParams(
                ThemeColors.getScaledSpacing(context, 30),
                ThemeColors.getScaledSpacing(context, 30)
            ).apply { this.gravity = Gravity.CENTER })
            this.circleFrames.add(circle)

            val numberText = TextView(context).apply {
                // The base size is multiplied by the theme's font scale, so a scale of 1.2 gives
                // 16.8.
                setTextSize(14f * SDKTheme.current.fontSizeScale)
                // Uses the theme's bold font when one is set and falls back to the bundled Geist
                // bold otherwise.
                typeface = FontCache.getFont(context, SDKTheme.current.fontSansBold ?: R.font.geist_bold)
                gravity = Gravity.CENTER
            }
            // The number is the circle's first child (index 0); refreshSteps relies on this when
            // it treats any second child as the check mark.
            circle.addView(numberText, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
            this.numberViews.add(numberText)

            stepColumn.addView(
                circleFrame,
                LinearLayout.LayoutParams(
                    ThemeColors.getScaledSpacing(context, 46),
                    ThemeColors.getScaledSpacing(context, 46)
                )
            )

            val labelText = TextView(context).apply {
                text = this@StepIndicatorView.stepLabels[index]
                setTextSize(11.5f * SDKTheme.current.fontSizeScale)
                gravity = Gravity.CENTER
                includeFontPadding = false
            }
            stepColumn.addView(labelText, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { this.topMargin = ThemeColors.getScaledSpacing(context, 4) })
            this.labelViews.add(labelText)

            // Connectors below also use width 0 with weight 1, so all five row children share the
            // width equally.
            stepRow.addView(stepColumn, LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f // 3 columns, equal width
            ))

            if (index < 2) {
                val connector = DashedDividerView(context)
                stepRow.addView(
                    connector,
                    LinearLayout.LayoutParams(0, ThemeColors.getScaledSpacing(context, 1), 1f).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        topMargin = ThemeColors.getScaledSpacing(context, 18)
                    }
                )
                this.connectorViews.add(connector)
            }
        }
        this.addView(stepRow, LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.CENTER_VERTICAL
            // The 50dp left margin equals the back button's 6dp margin plus its 44dp width, so the
            // step row starts just after the chevron.
            leftMargin = ThemeColors.getScaledSpacing(context, 50)
            rightMargin = ThemeColors.getScaledSpacing(context, 44)
        })

        // Bottom divider rule.
        this.addView(View(context).apply {
            setBackgroundColor(ThemeColors.buildPalette(context).surface)
        }, LayoutParams(
            LayoutParams.MATCH_PARENT, ThemeColors.getScaledSpacing(context, 1)
        ).apply { this.gravity = Gravity.BOTTOM })

        this.refreshSteps()
    }

    /**
     * Restyles every step from stepStates: Pending gets a surface fill and muted text, Active a
     * card fill, white number, spinning ring and bold label, Done a success fill with a check mark
     * instead of the number.
     */
    private fun refreshSteps() {
        val context = this.context
        for (index in 0..2) {
            val state = this.stepStates[index]
            // This cast holds because every circle was given a GradientDrawable background in
            // buildLayout.
            val shape = this.circleFrames[index].background as GradientDrawable
            when (state) {
                StepState.Pending -> {
                    val palette = ThemeColors.buildPalette(context)
                    shape.setColor(palette.surface)
                    this.numberViews[index].text = "${index + 1}"
                    this.numberViews[index].setTextColor(palette.muted)
                    // A second child can only be a check mark added in the Done branch; it is
                    // removed so a step moved back from Done shows its number again.
                    if (this.circleFrames[index].childCount > 1) this.circleFrames[index].removeViewAt(1)
                    this.ringViews[index].setSpinning(false)
                    this.labelViews[index].setTextColor(palette.muted)
                    this.labelViews[index].typeface = FontCache.getFont(
                        context, SDKTheme.current.fontSansMedium ?: R.font.geist_medium
                    )
                }
                StepState.Active -> {
                    shape.setColor(ThemeColors.getCardColor(context))
                    this.numberViews[index].text = "${index + 1}"
                    this.numberViews[index].setTextColor(Color.WHITE)
                    if (this.circleFrames[index].childCount > 1) this.circleFrames[index].removeViewAt(1)
                    this.ringViews[index].setSpinning(true)
                    this.labelViews[index].setTextColor(ThemeColors.buildPalette(context).ink)
                    this.labelViews[index].typeface = FontCache.getFont(
                        context, SDKTheme.current.fontSansBold ?: R.font.geist_bold
                    )
                }
                StepState.Done -> {
                    shape.setColor(ThemeColors.buildPalette(context).success)
                    this.numberViews[index].text = ""
                    this.numberViews[index].setTextColor(Color.WHITE)
                    // Adds the check mark only while the circle holds just its number, so repeated
                    // refreshes of a Done step never stack check marks.
                    if (this.circleFrames[index].childCount == 1) {
                        this.circleFrames[index].addView(
                            ImageView(context).apply {
                                setImageResource(R.drawable.ek_ic_checkmark)
                                setColorFilter(Color.WHITE)
                                scaleType = ImageView.ScaleType.CENTER_INSIDE
                            },
                            FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT
                            )
                        )
                    }
                    this.ringViews[index].setSpinning(false)
                    this.labelViews[index].setTextColor(ThemeColors.buildPalette(context).ink)
                    this.labelViews[index].typeface = FontCache.getFont(
                        context, SDKTheme.current.fontSansMedium ?: R.font.geist_medium
                    )
                }
            }
        }
        for (index in 0..1) {
            // A connector is highlighted only when the step before it is Done and the step after
            // is Done or Active; for example Done, Active, Pending highlights connector 0 but not
            // connector 1.
            val highlighted = this.stepStates[index] == StepState.Done &&
                (this.stepStates[index + 1] == StepState.Done || this.stepStates[index + 1] == StepState.Active)
            this.connectorViews[index].highlighted = highlighted
            // Requests a redraw so the connector is drawn with its new highlighted value.
            this.connectorViews[index].invalidate()
        }
    }
}
