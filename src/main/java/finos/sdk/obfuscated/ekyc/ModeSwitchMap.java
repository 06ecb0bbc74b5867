/*
 * Builds a table sized to ToggleMode's constant count in which slot 3 holds case number 1 and slot
 * 4 holds 2, while every other slot stays 0.
 */
package finos.sdk.obfuscated.ekyc;

public abstract class ModeSwitchMap {
    public static final int[] $SwitchMap$finos$sdk$obfuscated$ekyc$ToggleMode;

    static {
        int[] mapping = new int[ToggleMode.values().length];
        try {
            // reading OFF makes sure the enum is initialized
            ToggleMode off = ToggleMode.OFF;
            mapping[3] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ToggleMode off = ToggleMode.OFF;
            mapping[4] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$finos$sdk$obfuscated$ekyc$ToggleMode = mapping;
    }
}
