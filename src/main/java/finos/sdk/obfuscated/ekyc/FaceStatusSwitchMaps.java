/*
 * Builds two ordinal-to-case-number tables, one for SDKFaceDetectStatus and one for
 * EKFaceCondition, each sized to its enum's current constant count. Listed constants get
 * consecutive numbers from 1 in the order written, and any constant not listed keeps 0. Every
 * write sits in its own try, so a constant missing at run time raises a NoSuchFieldError that
 * skips only its slot and lets the class initialize.
 */
package finos.sdk.obfuscated.ekyc;

import finos.sdk.core.define.SDKFaceDetectStatus;
import finos.sdk.core.quality.EKFaceCondition;

public abstract class FaceStatusSwitchMaps {
    public static final int[] $SwitchMap$finos$sdk$core$define$SDKFaceDetectStatus;
    public static final int[] $SwitchMap$finos$sdk$core$quality$EKFaceCondition;

    static {
        // The eleven statuses from LEFT through MOVE_CLOSER get 1 to 11, so MOVE_CLOSER's slot
        // holds 11 whatever its ordinal is.
        int[] statusMapping = new int[SDKFaceDetectStatus.values().length];
        try {
            statusMapping[SDKFaceDetectStatus.LEFT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            statusMapping[SDKFaceDetectStatus.RIGHT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            statusMapping[SDKFaceDetectStatus.UP.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            statusMapping[SDKFaceDetectStatus.DOWN.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            statusMapping[SDKFaceDetectStatus.SMILE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            statusMapping[SDKFaceDetectStatus.BLINK.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            statusMapping[SDKFaceDetectStatus.WINK_LEFT.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            statusMapping[SDKFaceDetectStatus.WINK_RIGHT.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            statusMapping[SDKFaceDetectStatus.STRAIGHT.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            statusMapping[SDKFaceDetectStatus.MOVE_AWAY.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            statusMapping[SDKFaceDetectStatus.MOVE_CLOSER.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$finos$sdk$core$define$SDKFaceDetectStatus = statusMapping;
        // The condition table is built independently of the status table: OK gets 1 and OFF_CENTER
        // gets 5, whatever their ordinals.
        int[] conditionMapping = new int[EKFaceCondition.values().length];
        try {
            conditionMapping[EKFaceCondition.OK.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            conditionMapping[EKFaceCondition.TOO_FAR.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            conditionMapping[EKFaceCondition.TOO_NEAR.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            conditionMapping[EKFaceCondition.NO_FACE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            conditionMapping[EKFaceCondition.OFF_CENTER.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$finos$sdk$core$quality$EKFaceCondition = conditionMapping;
    }
}
