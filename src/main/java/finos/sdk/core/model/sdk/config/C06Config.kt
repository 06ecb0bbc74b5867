package finos.sdk.core.model.sdk.config

import androidx.annotation.Keep

/** C06 check input from the chip: SOD, card number and the address (or hometown). */
@Keep
data class C06Config(
    val sod: String,
    val cccdNumber: String,
    val hometown: String,
    val transactionId: String? = null,
)
