package finos.sdk.core.define

import androidx.annotation.Keep

/** Backend api codes of the stored transactions ([value] is compared with `apiCode`). */
@Keep
enum class SDKApiCode(val value: String) {
    OCR_NATIONALID("OCR_NATIONALID"),
    SDK_NFC("SDK_NFC"),
    LIVENESS_CHECK_SERVER("LIVENESS_CHECK_SERVER"),
    FACE_COMPARE("FACE_COMPARE"),
}
