/*
 * Holds the host's visual and text settings: an optional accent, logo and font resource IDs, a
 * colour scheme, colour and string override maps, size and spacing scales, and three flags that
 * hide parts of the UI. One instance is shared through the companion's current field, which starts
 * as the theme built with every default.
 */
package finos.sdk.ekyc.sdkui.ui.finos.design

import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.FontRes
import finos.sdk.ekyc.R

class SDKTheme(
    @ColorInt val accent: Int? = null,
    val logo: Drawable? = null,
    @DrawableRes val logoRes: Int? = null,
    @FontRes val fontSans: Int? = R.font.geist_regular,
    @FontRes val fontSansBold: Int? = R.font.geist_bold,
    @FontRes val fontSansSemibold: Int? = R.font.geist_semibold,
    @FontRes val fontSansMedium: Int? = R.font.geist_medium,
    @FontRes val fontSansHeavy: Int? = R.font.geist_heavy,
    @FontRes val fontMono: Int? = R.font.geist_mono_regular,
    @FontRes val fontMonoSemibold: Int? = R.font.geist_mono_semibold,
    val strings: Map<String, String> = emptyMap(),
    val colorScheme: ColorScheme = ColorScheme.Light,
    val colorOverrides: Map<String, Int> = emptyMap(),
    val fontSizeScale: Float = 1.0f,
    val spacingScale: Float = 1.0f,
    val hideSecurityStrip: Boolean = false,
    val hideNFCFindLink: Boolean = false,
    val hideContactSupport: Boolean = false,
    val localizedStrings: Map<String, Map<String, String>> = emptyMap()
) {
    enum class ColorScheme {
        Light,
        Dark,
        System
    }

    companion object {
        val default = SDKTheme()

        /**
         * Volatile, so a theme assigned on one thread is seen by readers on other threads without
         * extra locking.
         */
        @Volatile
        var current: SDKTheme = default
    }
}
