package finos.sdk.obfuscated.ekyc

import android.content.Context

import finos.sdk.ekyc.sdkui.ui.finos.design.ThemeColors

import kotlin.jvm.internal.Intrinsics

internal object UiDesignBridge {
  fun getDesignTheme(
    themeColors: ThemeColors,
    context: Context?,
    parameterName: String,
    paletteContext: Context,
  ) = run {
    // Throws when context is null, naming parameterName; the palette is built from paletteContext.
    Intrinsics.checkNotNullParameter(context, parameterName)
    themeColors.buildPalette(paletteContext)
  }
}
