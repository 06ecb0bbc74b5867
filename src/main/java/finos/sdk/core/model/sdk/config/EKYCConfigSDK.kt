/*
 * Holds every SDK setting in one immutable object. The is*Enable flags are worked out again on
 * each read from [flow] and the module configs, so either one is enough to turn a module on.
 */
package finos.sdk.core.model.sdk.config

import androidx.annotation.Keep
import finos.sdk.core.define.AppIDType
import finos.sdk.core.define.EkycFlow

/**
 * The SDK configuration. [compulsoryFlow] is the step list of the SDK UI; [flow] and the module
 * configs select a single module run without the UI.
 */
@Keep
class EKYCConfigSDK(
    val appKey: AppKeyConfig? = null,
    val flow: EkycFlow? = null,
    val compulsoryFlow: List<EkycFlow>? = null,
    val optionConfig: OptionConfig? = null,
    val livenessConfig: LivenessConfig? = null,
    val ocrConfig: OcrConfig? = null,
    val nfcConfig: NfcConfig? = null,
    val c06Config: C06Config? = null,
    val faceServiceConfig: FaceServiceConfig? = null,
    val styleConfig: StyleConfig? = null,
    val appIDType: AppIDType? = null,
) {
    /** The UI steps, each once; empty when no step list is set (a single module run). */
    val effectiveFlow: List<EkycFlow>
        get() = compulsoryFlow.orEmpty().distinct()

    /**
     * True for flow nfc or for any non-null nfcConfig. With flow ocr and an nfcConfig set, both
     * isOcrEnable and isNfcEnable are true.
     */
    val isNfcEnable: Boolean get() = flow == EkycFlow.nfc || nfcConfig != null
    val isOcrEnable: Boolean get() = flow == EkycFlow.ocr || ocrConfig != null
    /**
     * Depends only on the c06 flow or c06Config, not on NfcConfig.isCheckC06 or
     * OptionConfig.isCheckC06.
     */
    val isC06Enable: Boolean get() = flow == EkycFlow.c06 || c06Config != null
    val isLivenessEnable: Boolean get() = flow == EkycFlow.liveness || livenessConfig != null
    val isFaceServiceEnable: Boolean get() = flow == EkycFlow.faceService || faceServiceConfig != null
}
