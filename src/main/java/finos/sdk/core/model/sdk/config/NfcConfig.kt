package finos.sdk.core.model.sdk.config

import androidx.annotation.Keep

/**
 * Chip read settings. [documentNumber], [birthDate] and [expireDate] (yyMMdd) are the BAC key.
 * [isCheckC06] is true only when C06 checking is asked for, else null.
 * [readExtendedDataGroups] null follows the developer flag.
 */
@Keep
data class NfcConfig(
    val documentNumber: String,
    val birthDate: String,
    val expireDate: String,
    val documentNumberOld: String? = null,
    val transactionId: String? = null,
    val isCheckC06: Boolean? = null,
    val isShowDefaultUI: Boolean = true,
    val optionalSOD: Boolean? = null,
    val readExtendedDataGroups: Boolean? = null,
)
