package finos.sdk.obfuscated.ekyc

import android.content.Context

import finos.sdk.ekyc.sdkui.ui.finos.design.ThemeColors

internal object UiDesignBridge {
  fun getDesignTheme(
    themeColors: ThemeColors,
    context: Context?,
    parameterName: String,
    paletteContext: Context,
  ) = run {
    // Throws when context is null, naming parameterName; the palette is built from paletteContext.
    // Same NullPointerException as Intrinsics.checkNotNullParameter, whose direct call with a
    // non-constant name the Kotlin code generator rejects.
    if (context == null) throw NullPointerException("Parameter specified as non-null is null: parameter $parameterName")
    themeColors.buildPalette(paletteContext)
  }
}
