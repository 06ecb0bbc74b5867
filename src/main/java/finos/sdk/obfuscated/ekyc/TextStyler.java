/*
 * Sets scaledView's text size in sp to baseSizeSp times the theme's current font scale, so 14 at
 * scale 1.2 gives 16.8, then passes boldView to EKTypeKt.ekBold.
 */
package finos.sdk.obfuscated.ekyc;

import android.widget.TextView;

import finos.sdk.ekyc.sdkui.ui.finos.design.EKTypeKt;
import finos.sdk.ekyc.sdkui.ui.finos.design.SDKTheme;

public abstract class TextStyler {
   public static void applyTextScale(SDKTheme.Companion theme, float baseSizeSp, TextView scaledView, TextView boldView) {
        float scale = theme.getCurrent().getFontSizeScale();
        scaledView.setTextSize(scale * baseSizeSp);
        EKTypeKt.ekBold(boldView);
    }
}
