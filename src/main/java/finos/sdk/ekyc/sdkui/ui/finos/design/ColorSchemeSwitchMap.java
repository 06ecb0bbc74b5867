/*
 * Maps each SDKTheme.ColorScheme constant's ordinal to a fixed case number: Light gets 1, Dark 2
 * and System 3, and any other slot stays 0. If a constant is absent at run time, its
 * NoSuchFieldError is caught, so only that slot stays 0 and the class still initializes.
 */
package finos.sdk.ekyc.sdkui.ui.finos.design;

public abstract class ColorSchemeSwitchMap {
    public static final int[] $SwitchMap$finos$sdk$ekyc$sdkui$ui$finos$design$SDKTheme$ColorScheme;

    static {
        var mapping = new int[SDKTheme.ColorScheme.values().length];
        try {
            mapping[SDKTheme.ColorScheme.Light.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[SDKTheme.ColorScheme.Dark.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[SDKTheme.ColorScheme.System.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$finos$sdk$ekyc$sdkui$ui$finos$design$SDKTheme$ColorScheme = mapping;
    }
}
