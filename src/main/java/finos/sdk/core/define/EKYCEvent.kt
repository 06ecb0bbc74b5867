package finos.sdk.core.define

import androidx.annotation.Keep

/** Success-side events delivered to the host's success callback. */
@Keep
enum class EKYCEvent {
    SDK_START_SUCCESS,
    SDK_END_SUCCESS,
    SCAN_NFC_START,
    SCAN_NFC_SUCCESS,
    NFC_SUCCESS,
    OCR_SUCCESS,
    C06_SUCCESS,
    LIVENESS_EVENT,
    FACE_SUCCESS,
    FETCH_LATEST_TRANSACTION_SUCCESS,
}
