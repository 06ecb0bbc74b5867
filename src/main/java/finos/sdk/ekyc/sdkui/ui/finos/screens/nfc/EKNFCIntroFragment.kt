/*
 * Builds an NFC introduction screen in code. The layout is a step indicator header, then a
 * scrolling body, then a two-button action bar. The body holds an illustration, a title, a
 * subtitle, three numbered step cards, an optional find-the-chip link and a hidden status banner.
 * buildUI creates the view tree once and keeps the banner views and the primary button in fields,
 * and checkNFC later rewrites those same views from the device's NFC support and on/off state.
 * checkNFC runs from a post queued while the action bar is built and again on every onResume, and
 * the primary button's click handler reads the two flags that the last check stored.
 */
package finos.sdk.ekyc.sdkui.ui.finos.screens.nfc

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import finos.sdk.ekyc.R
import finos.sdk.ekyc.sdkui.ui.finos.base.EKBaseFragment
import finos.sdk.ekyc.sdkui.ui.finos.design.SDKTheme
import finos.sdk.ekyc.sdkui.ui.finos.design.ThemeColors
import finos.sdk.ekyc.sdkui.ui.finos.design.applyNavBarBottomPad
import finos.sdk.ekyc.sdkui.ui.finos.design.ekBold
import finos.sdk.nfc.FinOSeKYCNfc
import finos.sdk.obfuscated.ekyc.CardSide
import finos.sdk.obfuscated.ekyc.IdCardView
import finos.sdk.obfuscated.ekyc.ShapeDrawables
import finos.sdk.obfuscated.ekyc.StepIndicatorView
import finos.sdk.obfuscated.ekyc.TextStyler
import finos.sdk.obfuscated.ekyc.LinearLayoutFactory

/**
 * NFC Intro screen: illustration, step cards and the NFC state banner.
 */
class EKNFCIntroFragment : EKBaseFragment() {

    /**
     * Called by the primary button only when the last checkNFC found NFC both supported and
     * enabled; while null, such a click does nothing further.
     */
    var onScan: (() -> Unit)? = null
    /**
     * Shared by the step indicator's back control and the Back button, both of which read it at
     * click time, so a value assigned after the view is built still takes effect.
     */
    var onBack: (() -> Unit)? = null

    // ── NFC state ─────────────────────────────────────────────────────────────────
    private var nfcSupported             = false
    /**
     * Both flags start false and only checkNFC writes them, so until a check has run, a click on
     * the primary button stops at the support test.
     */
    private var nfcEnabled               = false

    // ── NFC error banner views ────────────────────────────────────────────────────
    private var errorBanner: LinearLayout?     = null
    /**
     * These refs stay null until buildUI assigns them, and checkNFC reaches them only through safe
     * calls, so an early check updates the flags but no views.
     */
    private var errorBannerIcon: TextView?     = null
    private var errorBannerText: TextView?     = null
    private var errorBannerHint: TextView?     = null

    // ── Action bar ────────────────────────────────────────────────────────────────
    private var btnRight: Button? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // The inflater and container are unused; every call builds a fresh tree and overwrites the
        // stored banner and button refs with the new views.
        return buildUI(requireContext())
    }

    // ── NFC check ────────────────────────────────────────────────────────────────
    private fun checkNFC() {
        // When the fragment is detached, this returns before any query, so the flags and views
        // keep whatever the previous check set.
        val ctx         = context ?: return
        nfcSupported    = FinOSeKYCNfc.checkNFCSupport(ctx)
        nfcEnabled      = FinOSeKYCNfc.checkNfcEnabled(ctx)

        // The branches are tested in order, so a device without NFC always gets the disabled Start
        // button, whatever checkNfcEnabled reported.
        if (!nfcSupported) {
            // ── Not supported → error banner, Start button DISABLED ──────────────
            errorBannerIcon?.text = "📵"
            errorBannerText?.text = ThemeColors.getThemeString(ctx, R.string.nfc_not_supported)
            errorBannerHint?.text = ThemeColors.getThemeString(ctx, R.string.nfc_not_supported_hint)
            (errorBanner?.background as? android.graphics.drawable.GradientDrawable)
                ?.setColor(ThemeColors.palette(ctx).errorBackground)
            errorBanner?.visibility = View.VISIBLE
            // This branch disables and dims the button but leaves its background and text colour
            // as the previous state left them.
            btnRight?.isEnabled     = false
            btnRight?.text          = ThemeColors.getThemeString(ctx, R.string.ek_nfc_intro_start)
            btnRight?.alpha         = 0.4f

        } else if (!nfcEnabled) {
            // ── Supported but disabled → success banner, Enable button ENABLED ───
            errorBannerIcon?.text = "⚡"
            errorBannerText?.text = ThemeColors.getThemeString(ctx, R.string.nfc_not_enable)
            errorBannerHint?.text = ThemeColors.getThemeString(ctx, R.string.nfc_enable_hint)
            (errorBanner?.background as? android.graphics.drawable.GradientDrawable)
                ?.setColor(ThemeColors.palette(ctx).successBackground)
            errorBanner?.visibility = View.VISIBLE
            // The button must stay enabled so that the click handler reaches openNfcSettings, and
            // the alpha is reset in case the unsupported branch dimmed it earlier.
            btnRight?.isEnabled     = true
            btnRight?.alpha         = 1f
            btnRight?.text          = ThemeColors.getThemeString(ctx, R.string.nfc_enable_button)
            // Outlined button — white bg, 2dp primary stroke, primary text
            (btnRight?.background as? android.graphics.drawable.GradientDrawable)?.apply {
                // The cast succeeds because buildActionBar gives the button a GradientDrawable;
                // with any other background, this restyle is skipped without error.
                setColor(Color.WHITE); setStroke(dp(ctx, 2), ThemeColors.palette(ctx).primary)
            }
            btnRight?.setTextColor(ThemeColors.palette(ctx).primary)

        } else {
            // ── Enabled → banner hidden, Start button solid primary ───────────────
            errorBanner?.visibility = View.GONE
            btnRight?.isEnabled     = true
            btnRight?.alpha         = 1f
            btnRight?.text          = ThemeColors.getThemeString(ctx, R.string.ek_nfc_intro_start)
            (btnRight?.background as? android.graphics.drawable.GradientDrawable)?.apply {
                // A zero-width stroke removes the outline that the disabled-NFC branch adds, so a
                // user who turns NFC on in settings comes back to a solid primary button.
                setColor(ThemeColors.palette(ctx).primary); setStroke(0, 0)
            }
            btnRight?.setTextColor(Color.WHITE)
        }
    }

    /** Opens the NFC settings screen, falling back to the general settings screen. */
    private fun openNfcSettings() {
        // Some devices have no activity for the NFC settings action, and startActivity then
        // throws; the catch retries with the general settings screen.
        try { startActivity(Intent(Settings.ACTION_NFC_SETTINGS)) }
        catch (_: Exception) { startActivity(Intent(Settings.ACTION_SETTINGS)) }
    }

    override fun onResume() {
        super.onResume()
        // Returning from the settings screen resumes the fragment, so this re-check picks up an
        // NFC toggle made there and restyles the banner and button.
        checkNFC()
    }

    // ── Full UI builder ───────────────────────────────────────────────────────────
    private fun buildUI(ctx: Context): View {
        val root = LinearLayoutFactory.createLinearLayout(ctx, LinearLayout.VERTICAL ).apply {
            setBackgroundColor(ThemeColors.getInkColor(ctx))
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        // Header — step indicator
        val stepIndicator = StepIndicatorView(ctx)
        // The indicator's back control forwards through a lambda, not a stored reference, so it
        // always calls the current onBack.
        stepIndicator.setActiveStep(1)
        stepIndicator.onBack = { onBack?.invoke() }
        root.addView(stepIndicator, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // Scrollable content
        val scroll = ScrollView(ctx).apply { isFillViewport = false }
        val body   = LinearLayoutFactory.createLinearLayout(ctx, LinearLayout.VERTICAL ).apply {
            setPadding(dp(ctx, 24), dp(ctx, 20), dp(ctx, 24), dp(ctx, 20))
        }

        // Illustration
        val illo = buildIllustration(ctx)
        // The illustration gets a fixed 220×180 dp box, and buildIllustration places the card and
        // phone inside it purely by gravity and margins, so resizing this box moves both.
        body.addView(illo, LinearLayout.LayoutParams(dp(ctx, 220), dp(ctx, 180)).also {
            it.gravity = Gravity.CENTER_HORIZONTAL
        })

        // Title
        val title = TextView(ctx).apply {
            text = ThemeColors.getThemeString(ctx, R.string.ek_nfc_intro_title)
            TextStyler.applyTextScale(SDKTheme, 23f, this, this)
            setTextColor(ThemeColors.palette(ctx).textPrimary)
            gravity = Gravity.CENTER; includeFontPadding = false
        }
        body.addView(title, matchWidth().also { it.topMargin = dp(ctx, 8) })

        // Subtitle
        val sub = TextView(ctx).apply {
            text = ThemeColors.getThemeString(ctx, R.string.ek_nfc_intro_subtitle)
            // The size is the base value times the theme scale; for example, fontSizeScale 1.2
            // gives 14.5 × 1.2 = 17.4 sp.
            textSize = 14.5f * SDKTheme.current.fontSizeScale; setTextColor(ThemeColors.palette(ctx).textSecondary)
            gravity = Gravity.CENTER; setLineSpacing(0f, 1.4f)
        }
        body.addView(sub, matchWidth().also { it.topMargin = dp(ctx, 8) })

        // Step cards
        val cards = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // Each Triple holds the number shown in the circle and the title and description
        // resources. The loop index is used only for spacing: card 0 gets no top margin and cards
        // 1 and 2 get 10 dp each.
        listOf(
            Triple(1, R.string.ek_nfc_intro_step1, R.string.ek_nfc_intro_step1_desc),
            Triple(2, R.string.ek_nfc_intro_step2, R.string.ek_nfc_intro_step2_desc),
            Triple(3, R.string.ek_nfc_intro_step3, R.string.ek_nfc_intro_step3_desc)
        ).forEachIndexed { idx, (step, titleRes, descRes) ->
            val card = buildStepCard(ctx, step,  ctx.getString(titleRes),  ctx.getString(descRes))
            cards.addView(card, matchWidth().also { if (idx > 0) it.topMargin = dp(ctx, 10) })
        }
        body.addView(cards, matchWidth().also { it.topMargin = dp(ctx, 22) })

        // Find-the-chip link button
        val findBtn = TextView(ctx).apply {
            text = ThemeColors.getThemeString(ctx, R.string.ek_nfc_intro_find)
            TextStyler.applyTextScale(SDKTheme, 13.5f, this, this)
            setTextColor(ThemeColors.palette(ctx).primary)
            gravity = Gravity.CENTER; includeFontPadding = false
            // The four-argument stroke draws a dashed 1 dp outline with 4 dp dashes and 3 dp gaps
            // around the link.
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE; cornerRadius = dp(ctx, 12).toFloat()
                setColor(Color.WHITE)
                setStroke(dp(ctx, 1), ThemeColors.palette(ctx).primary, dp(ctx, 4).toFloat(), dp(ctx, 3).toFloat())
            }
            setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 14), dp(ctx, 12))
            isClickable = true; isFocusable = true
        }
        // Hide the find-the-chip link if hideNFCFindLink is true
        if (!SDKTheme.current.hideNFCFindLink) {
            // When the theme sets hideNFCFindLink, the link view is still built but never attached
            // to the body.
            body.addView(findBtn, matchWidth().also { it.topMargin = dp(ctx, 14) })
        }

        // NFC Error Banner — hidden until checkNFC() determines state
        val errBanner = LinearLayoutFactory.createLinearLayout(ctx,LinearLayout.HORIZONTAL ).apply {
            // The starting colour is the error background, but the banner stays hidden until
            // checkNFC picks the icon, texts and colour for the current state.
            background  = ShapeDrawables.createShapeDrawable( GradientDrawable.RECTANGLE)
                .apply { cornerRadius = dp(ctx, 14).toFloat(); setColor(ThemeColors.palette(ctx).errorBackground) }
            setPadding(dp(ctx, 16), dp(ctx, 14), dp(ctx, 16), dp(ctx, 14))
            visibility  = View.GONE   // checkNFC() sets it VISIBLE with the right state
        }
        val errIcon = TextView(ctx).apply { textSize = 24f * SDKTheme.current.fontSizeScale; gravity = Gravity.CENTER }
        errBanner.addView(errIcon, LinearLayout.LayoutParams(dp(ctx, 36), dp(ctx, 36)).also {
            it.gravity = Gravity.CENTER_VERTICAL; it.rightMargin = dp(ctx, 12)
        })
        val errTxt = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        val errMsg = TextView(ctx).apply {
            TextStyler.applyTextScale(SDKTheme, 14f, this, this)
            setTextColor(ThemeColors.palette(ctx).textPrimary)
        }
        val errHint = TextView(ctx).apply {
            textSize = 12.5f * SDKTheme.current.fontSizeScale; setTextColor(ThemeColors.palette(ctx).textSecondary)
            includeFontPadding = false
        }
        errTxt.addView(errMsg, matchWidth())
        errTxt.addView(errHint, matchWidth().also { it.topMargin = dp(ctx, 4) })
        // Zero width with weight 1 gives the text column all the width left after the 36 dp icon
        // and its 12 dp margin, so long messages wrap beside the icon.
        errBanner.addView(errTxt, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // Store refs so checkNFC() can update them without rebuilding
        errorBanner     = errBanner
        errorBannerIcon = errIcon
        errorBannerText = errMsg
        errorBannerHint = errHint

        // The banner is the last child of the scrolling body, so on short screens it can sit below
        // the fold.
        body.addView(errBanner, matchWidth().also { it.topMargin = dp(ctx, 16) })

        scroll.addView(body, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Zero height with weight 1 lets the scroll view fill the space between the header and the
        // action bar, which keeps the bar pinned to the bottom.
        root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // buildActionBar runs last; it sets btnRight and posts the first checkNFC after the banner
        // refs above are already stored.
        root.addView(buildActionBar(ctx), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return root
    }

    // ── ID card + phone illustration ──────────────────────────────────────────────
    private fun buildIllustration(ctx: Context): FrameLayout {
        val root = FrameLayout(ctx)

        // Back-side ID card (rotated -8°)
        val card = IdCardView(ctx).apply { setSide(CardSide.BACK); rotation = -8f }
        // The card spans 6 to 160 dp from the left, and the 92 dp phone with its 16 dp right
        // margin spans 112 to 204 dp. They overlap by 48 dp, and the phone, added later and
        // elevated, draws over the card.
        root.addView(card, FrameLayout.LayoutParams(dp(ctx, 154), dp(ctx, 96)).also {
            it.gravity = Gravity.START or Gravity.CENTER_VERTICAL; it.leftMargin = dp(ctx, 6); it.topMargin = dp(ctx, 26)
        })

        // Phone
        val phone = FrameLayout(ctx).apply {
            background = ShapeDrawables.createShapeDrawable( GradientDrawable.RECTANGLE)
                .apply { cornerRadius = dp(ctx, 18).toFloat()
                    // Setting colors replaces any single fill colour with a two-stop gradient that
                    // runs top-left to bottom-right because of the orientation below.
                    colors = intArrayOf(Color.parseColor("#1F2026"), Color.parseColor("#0C0D11"))
                    orientation = GradientDrawable.Orientation.TL_BR }
            elevation = dp(ctx, 6).toFloat()
        }
        val screen = FrameLayout(ctx).apply {
            background = ShapeDrawables.createShapeDrawable( GradientDrawable.RECTANGLE)
                .apply { cornerRadius = dp(ctx, 13).toFloat()
                    setColor(Color.parseColor("#0C0D11"))
                    // The stroke uses alpha 15 out of 255 on white, a faint edge drawn against the
                    // dark screen fill.
                    setStroke(dp(ctx, 1), Color.argb(15, 255, 255, 255)) }
        }
        phone.addView(screen, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).also {
            // The 6 dp margins on every side inset the screen inside the phone body, leaving the
            // darker gradient visible as a rim.
            it.setMargins(dp(ctx, 6), dp(ctx, 6), dp(ctx, 6), dp(ctx, 6))
        })

        val nfcBg = FrameLayout(ctx).apply {
            background = ShapeDrawables.createShapeDrawable( GradientDrawable.OVAL)
                .apply { setColor(ThemeColors.palette(ctx).iconBackground) }
        }
        val waveIcon = ImageView(ctx).apply {
            setImageResource(R.drawable.ek_ic_nfc_wave)
            // The colour filter tints the wave drawable with the theme's primary colour instead of
            // its own colours.
            setColorFilter(ThemeColors.palette(ctx).primary)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
        }
        nfcBg.addView(waveIcon, FrameLayout.LayoutParams(dp(ctx, 32), dp(ctx, 32)).also {
            it.gravity = Gravity.CENTER
        })
        // The 60 dp circle is centred on the screen, and the 32 dp icon is centred within it,
        // leaving 14 dp of circle around the icon on each side.
        screen.addView(nfcBg, FrameLayout.LayoutParams(dp(ctx, 60), dp(ctx, 60)).also {
            it.gravity = Gravity.CENTER
        })

        // At 168 dp tall in a 180 dp box with vertical centring, the phone leaves 6 dp above and
        // below.
        root.addView(phone, FrameLayout.LayoutParams(dp(ctx, 92), dp(ctx, 168)).also {
            it.gravity = Gravity.END or Gravity.CENTER_VERTICAL; it.rightMargin = dp(ctx, 16)
        })
        return root
    }

    // ── Step card ─────────────────────────────────────────────────────────────────
    private fun buildStepCard(ctx: Context, n: Int, title: String, desc: String): View {
        val card = LinearLayoutFactory.createLinearLayout(ctx, LinearLayout.HORIZONTAL ).apply {
            background = ShapeDrawables.createShapeDrawable( GradientDrawable.RECTANGLE)
                .apply { cornerRadius = dp(ctx, 12).toFloat(); setColor( ThemeColors.getSurfaceColor(ctx)) }
            setPadding(dp(ctx, 12), dp(ctx, 12), dp(ctx, 12), dp(ctx, 12))
        }
        val circle = FrameLayout(ctx).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(ThemeColors.palette(ctx).primary) }
        }
        val number = TextView(ctx).apply {
            text = n.toString(); textSize = 13f * SDKTheme.current.fontSizeScale; ekBold(); setTextColor(Color.WHITE); gravity = Gravity.CENTER
        }
        circle.addView(number, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The 26 dp circle has a 12 dp gap before the text column and a 1 dp top offset against
        // the title line.
        card.addView(circle, LinearLayout.LayoutParams(dp(ctx, 26), dp(ctx, 26)).also {
            it.rightMargin = dp(ctx, 12); it.topMargin = dp(ctx, 1)
        })
        val txtCol = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        val t = TextView(ctx).apply {
            text = title; TextStyler.applyTextScale(SDKTheme, 14f, this, this); setTextColor(ThemeColors.palette(ctx).textPrimary); includeFontPadding = false
        }
        txtCol.addView(t, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val d = TextView(ctx).apply {
            text = desc; textSize = 12.5f * SDKTheme.current.fontSizeScale; setTextColor(ThemeColors.palette(ctx).textSecondary); setLineSpacing(0f, 1.35f); includeFontPadding = false
        }
        txtCol.addView(d, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.topMargin = dp(ctx, 2) })
        // Zero width with weight 1 makes the text column take the card's remaining width, so the
        // description wraps instead of overflowing.
        card.addView(txtCol, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        return card
    }

    // ── Action bar (Back + Start/Scan CTA) ────────────────────────────────────────
    private fun buildActionBar(ctx: Context): View {
        val bar = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(ctx, 16), dp(ctx, 8), dp(ctx, 16), dp(ctx, 12))
        }
        bar.applyNavBarBottomPad(12)

        val btnBack = Button(ctx).apply {
            text = ThemeColors.getThemeString(ctx, R.string.ek_common_back)
            setTextColor(ThemeColors.palette(ctx).textPrimary); textSize = 15f * SDKTheme.current.fontSizeScale; ekBold(); isAllCaps = false
            // Clearing the state list animator removes the default pressed-state elevation change,
            // so the flat button does not lift when pressed.
            stateListAnimator = null
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE; cornerRadius = dp(ctx, 14).toFloat()
                setColor(ThemeColors.palette(ctx).buttonBackground)
            }
            setOnClickListener { onBack?.invoke() }
        }
        // The Back button's weight of 1 against the scan button's 2 splits the bar's free width
        // 1:2. On a 360 dp bar, 32 dp of padding and 10 dp of margin leave 318 dp, giving 106 dp
        // and 212 dp.
        bar.addView(btnBack, LinearLayout.LayoutParams(0, dp(ctx, 52), 1f))

        val btnScan = Button(ctx).apply {
            text = ThemeColors.getThemeString(ctx, R.string.ek_nfc_intro_start)
            setTextColor(Color.WHITE); textSize = 15f * SDKTheme.current.fontSizeScale; ekBold(); isAllCaps = false
            stateListAnimator = null; elevation = dp(ctx, 6).toFloat()
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE; cornerRadius = dp(ctx, 14).toFloat()
                setColor(ThemeColors.palette(ctx).primary)
            }
            setOnClickListener {
                // Blocked if NFC is not supported; opens settings if NFC is disabled
                if (!nfcSupported) return@setOnClickListener
                // This order matches checkNFC's branches: an unsupported device is ignored first,
                // and a disabled adapter sends the user to settings instead of invoking onScan.
                if (!nfcEnabled) { openNfcSettings(); return@setOnClickListener }
                onScan?.invoke()
            }
        }
        // The button is stored so that checkNFC can change its text, enabled state, alpha and
        // colours without rebuilding the bar.
        btnRight = btnScan
        bar.addView(btnScan, LinearLayout.LayoutParams(0, dp(ctx, 52), 2f).also {
            it.leftMargin = dp(ctx, 10)
        })
        // The post runs only after buildUI has finished and returned the root, when every stored
        // ref is set. onResume also calls checkNFC, so a first display can run the check twice,
        // each time with fresh queries.
        bar.post { checkNFC() }
        return bar
    }
}
