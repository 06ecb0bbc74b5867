/*
 * Maps SdkCameraMode ordinals to case numbers: OCR gets 1, LIVENESS 2 and QR_CODE 3, in an array
 * sized to the enum's current constant count. Each write sits in its own try, so an absent
 * constant leaves only its slot at 0.
 */
package finos.sdk.obfuscated.ekyc;

import finos.sdk.ekyc.core.camera.define.SdkCameraMode;

public abstract class CameraModeSwitchMap {
    public static final int[] $SwitchMap$finos$sdk$ekyc$core$camera$define$SdkCameraMode;

    static {
        int[] mapping = new int[SdkCameraMode.values().length];
        try {
            mapping[SdkCameraMode.OCR.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[SdkCameraMode.LIVENESS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[SdkCameraMode.QR_CODE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$finos$sdk$ekyc$core$camera$define$SdkCameraMode = mapping;
    }
}
