package finos.sdk.core.model.sdk.config

import androidx.annotation.Keep

/** Face compare input: the selfie and the ID photo. */
@Keep
data class FaceServiceConfig(
    val selfieImagePath: String,
    val idImagePath: String,
    val transactionId: String? = null,
)
