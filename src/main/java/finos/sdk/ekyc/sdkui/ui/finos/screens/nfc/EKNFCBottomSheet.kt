package finos.sdk.ekyc.sdkui.ui.finos.screens.nfc

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment

import finos.sdk.ekyc.R
import finos.sdk.ekyc.sdkui.ui.finos.design.SDKTheme
import finos.sdk.ekyc.sdkui.ui.finos.design.ThemeColors
import finos.sdk.ekyc.sdkui.ui.finos.design.applyNavBarBottomPad
import finos.sdk.ekyc.sdkui.ui.finos.design.ekMedium
import finos.sdk.obfuscated.ekyc.ActionBarFactory
import finos.sdk.obfuscated.ekyc.LinearLayoutFactory
import finos.sdk.obfuscated.ekyc.ShapeDrawables
import finos.sdk.obfuscated.ekyc.TextStyler

/**
 * NFC scan sheet, a dialog pinned to the bottom of the screen. It shows the read progress
 * (SOD, DG1, DG13, DG2), then success or the failure message with Retry. The host drives it
 * through [startScanning], [advanceStep], [showSuccess] and [showFailed]; state set before the
 * view exists is shown once it is built.
 */
class EKNFCBottomSheet : DialogFragment() {

    /** Called after the success state has been shown briefly; the sheet dismisses itself first. */
    var onSuccess: (() -> Unit)? = null
    /** The user closed the sheet (✕, Cancel, back or a tap outside). */
    var onCancel: (() -> Unit)? = null
    var onFail: (() -> Unit)? = null
    var onRetry: (() -> Unit)? = null

    private enum class Phase { Scanning, Success, Failed }

    private var phase = Phase.Scanning
    /** Data groups read so far, 0..4. */
    private var step = 0
    private var failMessage = ""

    private val handler = Handler(Looper.getMainLooper())

    private var iconCircle: FrameLayout? = null
    private var iconView: ImageView? = null
    private var titleView: TextView? = null
    private var descView: TextView? = null
    private var stepsBox: LinearLayout? = null
    private val stepDots = ArrayList<TextView>()
    private var retryButton: View? = null

    fun startScanning() {
        phase = Phase.Scanning
        step = 0
        render()
    }

    fun advanceStep() {
        step = (step + 1).coerceAtMost(STEP_LABELS.size)
        render()
    }

    fun showSuccess() {
        phase = Phase.Success
        step = STEP_LABELS.size
        render()
        handler.postDelayed({
            if (isAdded) dismissAllowingStateLoss()
            onSuccess?.invoke()
        }, SUCCESS_DELAY_MS)
    }

    fun showFailed(message: String) {
        phase = Phase.Failed
        failMessage = message
        render()
        onFail?.invoke()
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onCancel?.invoke()
    }

    override fun onDestroyView() {
        handler.removeCallbacksAndMessages(null)
        iconCircle = null; iconView = null; titleView = null; descView = null
        stepsBox = null; retryButton = null
        stepDots.clear()
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = buildUI(requireContext())
        render()
        return view
    }

    private fun cancelByUser() {
        dismissAllowingStateLoss()
        onCancel?.invoke()
    }

    private fun dp(ctx: Context, v: Int): Int = ThemeColors.getScaledSpacing(ctx, v)

    private fun buildUI(ctx: Context): View {
        val palette = ThemeColors.buildPalette(ctx)
        val root = LinearLayoutFactory.createLinearLayout(ctx, LinearLayout.VERTICAL).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            background = ShapeDrawables.createShapeDrawable(GradientDrawable.RECTANGLE).apply {
                val r = dp(ctx, 24).toFloat()
                cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
                setColor(palette.card)
            }
            setPadding(dp(ctx, 20), dp(ctx, 10), dp(ctx, 20), 0)
        }
        // Grab handle.
        root.addView(View(ctx).apply {
            background = ShapeDrawables.createShapeDrawable(GradientDrawable.RECTANGLE).apply {
                cornerRadius = dp(ctx, 2).toFloat(); setColor(palette.hair)
            }
        }, LinearLayout.LayoutParams(dp(ctx, 40), dp(ctx, 4)))

        val top = FrameLayout(ctx)
        top.addView(ImageButton(ctx).apply {
            setImageResource(R.drawable.ek_ic_xmark)
            setColorFilter(palette.muted)
            contentDescription = ThemeColors.getThemeString(ctx, R.string.ek_common_cancel)
            background = null
            setPadding(dp(ctx, 10), dp(ctx, 10), dp(ctx, 10), dp(ctx, 10))
            setOnClickListener { cancelByUser() }
        }, FrameLayout.LayoutParams(dp(ctx, 40), dp(ctx, 40)).apply { gravity = Gravity.END })
        root.addView(top, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val circle = FrameLayout(ctx)
        val icon = ImageView(ctx).apply { scaleType = ImageView.ScaleType.CENTER_INSIDE }
        circle.addView(icon, FrameLayout.LayoutParams(dp(ctx, 36), dp(ctx, 36)).apply { gravity = Gravity.CENTER })
        root.addView(circle, LinearLayout.LayoutParams(dp(ctx, 76), dp(ctx, 76)))
        iconCircle = circle
        iconView = icon

        titleView = TextView(ctx).apply {
            TextStyler.applyTextScale(SDKTheme, 19f, this, this)
            setTextColor(palette.textPrimary)
            gravity = Gravity.CENTER
        }
        root.addView(titleView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 14) })
        descView = TextView(ctx).apply {
            textSize = 13.5f * SDKTheme.current.fontSizeScale
            setTextColor(palette.textSecondary)
            gravity = Gravity.CENTER
            setLineSpacing(0f, 1.35f)
        }
        root.addView(descView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 6) })

        // Read progress, one row per data group.
        val steps = LinearLayoutFactory.createLinearLayout(ctx, LinearLayout.VERTICAL)
        stepDots.clear()
        STEP_LABELS.forEachIndexed { i, res ->
            val row = LinearLayoutFactory.createLinearLayout(ctx, LinearLayout.HORIZONTAL).apply { gravity = Gravity.CENTER_VERTICAL }
            val dot = TextView(ctx).apply {
                gravity = Gravity.CENTER
                textSize = 11f
                setTextColor(Color.WHITE)
            }
            stepDots.add(dot)
            row.addView(dot, LinearLayout.LayoutParams(dp(ctx, 20), dp(ctx, 20)).apply { rightMargin = dp(ctx, 10) })
            row.addView(TextView(ctx).apply {
                text = ThemeColors.getThemeString(ctx, res)
                textSize = 13.5f * SDKTheme.current.fontSizeScale
                ekMedium()
                setTextColor(palette.ink2)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            steps.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { if (i > 0) topMargin = dp(ctx, 8) })
        }
        stepsBox = steps
        root.addView(steps, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 18) })

        val buttons = LinearLayoutFactory.createLinearLayout(ctx, LinearLayout.HORIZONTAL)
        buttons.addView(
            ActionBarFactory.createSecondaryButton(ctx, ThemeColors.getThemeString(ctx, R.string.ek_common_cancel)) { cancelByUser() },
            LinearLayout.LayoutParams(0, dp(ctx, 50), 1f)
        )
        val retry = ActionBarFactory.createButton(ctx, ThemeColors.getThemeString(ctx, R.string.ek_failure_retry)) { onRetry?.invoke() }
        buttons.addView(retry, LinearLayout.LayoutParams(0, dp(ctx, 50), 1f).apply { leftMargin = dp(ctx, 10) })
        retryButton = retry
        root.addView(buttons, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 22) })
        root.applyNavBarBottomPad(20)
        return root
    }

    private fun render() {
        val ctx = context ?: return
        val palette = ThemeColors.buildPalette(ctx)
        val (circleColor, iconRes, iconTint) = when (phase) {
            Phase.Scanning -> Triple(palette.primarySoft, R.drawable.ek_ic_nfc_wave, palette.nfcBlue)
            Phase.Success -> Triple(palette.success, R.drawable.ek_ic_checkmark, Color.WHITE)
            Phase.Failed -> Triple(palette.error, R.drawable.ek_ic_xmark, Color.WHITE)
        }
        iconCircle?.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(circleColor) }
        iconView?.apply { setImageResource(iconRes); setColorFilter(iconTint) }
        titleView?.text = ThemeColors.getThemeString(ctx, when (phase) {
            Phase.Scanning -> R.string.ek_nfc_sheet_title
            Phase.Success -> R.string.ek_nfc_sheet_success
            Phase.Failed -> R.string.ek_nfc_sheet_failed
        })
        descView?.text = when (phase) {
            Phase.Scanning -> ThemeColors.getThemeString(ctx, R.string.ek_nfc_sheet_hint)
            Phase.Success -> ThemeColors.getThemeString(ctx, R.string.ek_nfc_sheet_success_desc)
            Phase.Failed -> failMessage
        }
        stepsBox?.visibility = if (phase == Phase.Failed) View.GONE else View.VISIBLE
        stepDots.forEachIndexed { i, dot ->
            val done = i < step
            dot.text = if (done) "✓" else ""
            dot.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                if (done) setColor(palette.success) else {
                    setColor(Color.TRANSPARENT)
                    setStroke(dp(ctx, 2), if (i == step && phase == Phase.Scanning) palette.nfcBlue else palette.hair)
                }
            }
        }
        retryButton?.visibility = if (phase == Phase.Failed) View.VISIBLE else View.GONE
    }

    private companion object {
        const val SUCCESS_DELAY_MS = 900L
        val STEP_LABELS = listOf(
            R.string.ek_nfc_sheet_step_sod,
            R.string.ek_nfc_sheet_step_dg1,
            R.string.ek_nfc_sheet_step_dg13,
            R.string.ek_nfc_sheet_step_dg2,
        )
    }
}
