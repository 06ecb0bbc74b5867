package finos.sdk.core.define

import androidx.annotation.Keep

/** The steps of an eKYC flow. */
@Keep
enum class EkycFlow {
    ocr,
    nfc,
    liveness,
    faceService,
    c06,
}
