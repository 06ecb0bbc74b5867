package finos.sdk.core.define

import androidx.annotation.Keep

/** Error-side events delivered to the host's error callback. */
@Keep
enum class EKYCErrorEvent {
    SDK_START_ERROR,
    USER_CANCEL,
    CANCELLED,
    NFC_ERROR,
    OCR_ERROR,
    LIVENESS_ERROR,
    FACE_ERROR,
    C06_ERROR,
    SDK_DETAIL,
    DEVICE_JAILBROKEN,
    DEVICE_HOOKED,
    SDK_TAMPERED,
    DEVICE_VIRTUAL_CAMERA,
    RISK_SUSPECTED_VIRTUAL_FEED,
}
