package finos.sdk.core.model.sdk.config

import androidx.annotation.Keep

/** One OCR call: the side expected ("front" / "back") and the card image. */
@Keep
data class OcrConfig(
    val expectedDocumentSide: String,
    val idImagePath: String,
    val transactionId: String? = null,
)
