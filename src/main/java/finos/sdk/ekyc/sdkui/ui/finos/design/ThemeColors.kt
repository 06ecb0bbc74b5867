package finos.sdk.ekyc.sdkui.ui.finos.design

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import finos.sdk.ekyc.R
import finos.sdk.obfuscated.ekyc.EKPalette

object ThemeColors {

    @JvmStatic
    fun buildPalette(ctx: Context): EKPalette {
        val theme = SDKTheme.current

        // Resolve dark mode
        val isDark = when (theme.colorScheme) {
            SDKTheme.ColorScheme.Light -> false
            SDKTheme.ColorScheme.Dark -> true
            SDKTheme.ColorScheme.System -> {
                val uiMode = ctx.resources.configuration.uiMode
                // Only the explicit night flag counts; UI_MODE_NIGHT_NO and
                // UI_MODE_NIGHT_UNDEFINED resolve to light.
                uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK == android.content.res.Configuration.UI_MODE_NIGHT_YES
            }
        }

        // Color overrides
        val ov = theme.colorOverrides

        // Accent: colorOverrides["primary"] > theme.accent > default
        val primary = ov["primary"]
            ?: theme.accent
            ?: ContextCompat.getColor(ctx, R.color.ekPrimary)

        // Derive primaryDim: slightly brighter HSV variant
        val primaryDim = ov["primaryDim"] ?: run {
            val hsv = FloatArray(3)
            Color.colorToHSV(primary, hsv)
            // Hue, saturation and alpha are kept; e.g. value 0.50 becomes 0.58, and 0.95 caps at
            // 1.0.
            hsv[2] = (hsv[2] + 0.08f).coerceAtMost(1f) // boost brightness
            val alpha = Color.alpha(primary)
            Color.HSVToColor(alpha, hsv)
        }

        // Derive primarySoft: primary at ~12% opacity over the background
        val primarySoft = ov["primarySoft"] ?: run {
            // 0.12 * 255 = 30.6 truncates to 30; primary's own alpha is discarded here.
            val alpha = (0.12f * 255).toInt()
            val blended = Color.argb(alpha, Color.red(primary), Color.green(primary), Color.blue(primary))
            // The base is plain white or black, not any "bg" override; e.g. pure red over white
            // gives about (255, 225, 225).
            blendColors(blended, if (isDark) Color.BLACK else Color.WHITE)
        }

        // These overrides also feed the dark soft variants derived below.
        val success = ov["success"] ?: Color.parseColor("#10B981")
        val error = ov["error"] ?: Color.parseColor("#E11D48")
        val warning = ov["warning"] ?: Color.parseColor("#F59E0B")

        // Override keys are shared by both schemes, so one "ink" override applies in light and
        // dark alike.
        return if (!isDark) {
            // ── LIGHT ──
            EKPalette(
                ink = ov["ink"] ?: Color.parseColor("#0B0B12"),
                ink2 = ov["ink2"] ?: Color.parseColor("#3A3A4A"),
                muted = ov["muted"] ?: Color.parseColor("#6B6B7B"),
                hair = ov["hair"] ?: Color.parseColor("#E8E8EE"),
                bg = ov["bg"] ?: Color.WHITE,
                surface = ov["surface"] ?: Color.parseColor("#F6F6FA"),
                card = ov["card"] ?: Color.WHITE,
                primary = primary,
                primaryDim = primaryDim,
                primarySoft = primarySoft,
                success = success,
                successSoft = ov["successSoft"] ?: Color.parseColor("#E6F7F0"),
                warning = warning,
                warningSoft = ov["warningSoft"] ?: Color.parseColor("#FEF3D7"),
                error = error,
                errorSoft = ov["errorSoft"] ?: Color.parseColor("#FCE7EC"),
                cardTeal = ov["cardTeal"] ?: Color.parseColor("#9FC8C2"),
                cardCream = ov["cardCream"] ?: Color.parseColor("#F0E6D2"),
                liveness = ov["liveness"] ?: Color.parseColor("#27E596"),
                nfcBlue = ov["nfcBlue"] ?: Color.parseColor("#3B82F6"),
            )
        } else {
            // ── DARK ──
            EKPalette(
                ink = ov["ink"] ?: Color.parseColor("#F1F1F4"),
                ink2 = ov["ink2"] ?: Color.parseColor("#C9C9D4"),
                muted = ov["muted"] ?: Color.parseColor("#8E8E9D"),
                hair = ov["hair"] ?: Color.parseColor("#27272F"),
                bg = ov["bg"] ?: Color.parseColor("#0B0B12"),
                surface = ov["surface"] ?: Color.parseColor("#16161D"),
                card = ov["card"] ?: Color.parseColor("#1A1A22"),
                primary = primary,
                primaryDim = primaryDim,
                primarySoft = primarySoft,
                success = success,
                successSoft = ov["successSoft"] ?: run {
                    // 0.18 * 255 = 45.9 truncates to 45 (0.20 gives 51), blended over the default
                    // dark bg even when "bg" is overridden.
                    val alpha = (0.18f * 255).toInt()
                    blendColors(Color.argb(alpha, Color.red(success), Color.green(success), Color.blue(success)), Color.parseColor("#0B0B12"))
                },
                warning = warning,
                warningSoft = ov["warningSoft"] ?: run {
                    val alpha = (0.18f * 255).toInt()
                    blendColors(Color.argb(alpha, Color.red(warning), Color.green(warning), Color.blue(warning)), Color.parseColor("#0B0B12"))
                },
                error = error,
                errorSoft = ov["errorSoft"] ?: run {
                    val alpha = (0.20f * 255).toInt()
                    blendColors(Color.argb(alpha, Color.red(error), Color.green(error), Color.blue(error)), Color.parseColor("#0B0B12"))
                },
                cardTeal = ov["cardTeal"] ?: Color.parseColor("#9FC8C2"),
                cardCream = ov["cardCream"] ?: Color.parseColor("#F0E6D2"),
                liveness = ov["liveness"] ?: Color.parseColor("#27E596"),
                nfcBlue = ov["nfcBlue"] ?: Color.parseColor("#3B82F6"),
            )
        }
    }


    /**
     * Kotlin passes no named arguments to the Java EKPalette constructor; the two builders above
     * name each colour through this function.
     */
    private fun EKPalette(
        ink: Int, ink2: Int, muted: Int, hair: Int, bg: Int, surface: Int, card: Int,
        primary: Int, primaryDim: Int, primarySoft: Int, success: Int, successSoft: Int,
        warning: Int, warningSoft: Int, error: Int, errorSoft: Int, cardTeal: Int,
        cardCream: Int, liveness: Int, nfcBlue: Int,
    ): EKPalette = finos.sdk.obfuscated.ekyc.EKPalette(
        ink, ink2, muted, hair, bg, surface, card, primary, primaryDim, primarySoft, success,
        successSoft, warning, warningSoft, error, errorSoft, cardTeal, cardCream, liveness, nfcBlue,
    )

    @JvmStatic
    fun palette(ctx: Context): EKPalette = buildPalette(ctx)

    /** Screen and card background the screens lay their content on (the palette's bg). */
    @JvmStatic
    fun getInkColor(ctx: Context): Int = buildPalette(ctx).bg

    /** Accent fill of the active step, loading ring, loader glow and liveness oval (the primary). */
    @JvmStatic
    fun getCardColor(ctx: Context): Int = buildPalette(ctx).primary

    /** Accent of the liveness camera screens. */
    @JvmStatic
    fun getAccentColor(ctx: Context): Int = buildPalette(ctx).liveness

    /** Returns the background color for the current theme. */
    @JvmStatic
    fun getBgColor(ctx: Context): Int = buildPalette(ctx).bg

    /** Returns the surface color for the current theme. */
    @JvmStatic
    fun getSurfaceColor(ctx: Context): Int = buildPalette(ctx).surface

    /** Returns the primary color for the current theme. */
    @JvmStatic
    fun getPrimaryColor(ctx: Context): Int = buildPalette(ctx).primary

    /** Returns the error color for the current theme. */
    @JvmStatic
    fun getErrorColor(ctx: Context): Int = buildPalette(ctx).error

    /** Returns a theme-overridden string for the given resource ID, or the default if no override. */
    @JvmStatic
    fun getThemeString(ctx: Context, resId: Int): String {
        // An id without an entry name skips both override maps.
        val resName = runCatching { ctx.resources.getResourceEntryName(resId) }.getOrNull()
        if (resName != null) {
            // Check the general strings map first
            val theme = SDKTheme.current
            // Lookup order is theme.strings, then localizedStrings for the current language, then
            // the app resource.
            theme.strings[resName]?.let { return it }
            // Fall back to localized strings for the current language
            val currentLang = ctx.resources.configuration.locales[0].language
            val langOverride = theme.localizedStrings[currentLang]?.get(resName)
            if (langOverride != null) return langOverride
        }
        return ctx.getString(resId)
    }

    /** Returns density-scaled spacing in pixels for the given dp value. */
    @JvmStatic
    fun getScaledSpacing(ctx: Context, dp: Int): Int {
        val density = ctx.resources.displayMetrics.density
        // Truncates rather than rounds: 3 dp at density 1.5 and scale 1.0 gives 4.5, returned as
        // 4.
        return (dp * density * SDKTheme.current.spacingScale).toInt()
    }

    /** Blend a foreground color with alpha over a background color to produce an opaque result. */
    @JvmStatic
    fun blendColors(fg: Int, bg: Int): Int {
        // Only fg alpha is used; bg counts as opaque and the result is always fully opaque. Alpha
        // 51 mixes 20% fg with 80% bg per channel, truncated.
        val alpha = Color.alpha(fg) / 255f
        val invAlpha = 1f - alpha
        val r = (Color.red(fg) * alpha + Color.red(bg) * invAlpha).toInt()
        val g = (Color.green(fg) * alpha + Color.green(bg) * invAlpha).toInt()
        val b = (Color.blue(fg) * alpha + Color.blue(bg) * invAlpha).toInt()
        return Color.rgb(r, g, b)
    }
}
