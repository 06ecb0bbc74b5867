package finos.sdk.core.model.response

import androidx.annotation.Keep

/**
 * Result delivered to the host's success callback; each section is set by the step that
 * produced it. [nfcResponse] is the chip data as JSON.
 */
@Keep
data class SDKEkycResult(
    val ocrResponse: CheckOcrResponse? = null,
    val nfcResponse: String? = null,
    val checkC06Response: CheckC06Response? = null,
    val checkFaceResponse: CheckFaceResponse? = null,
    val checkLivenessResponse: CheckLivenessResponse? = null,
    val message: String? = null,
    val isSuccess: Boolean = false,
    val isActivePass: Boolean = false,
    val livenessFile: String? = null,
)
