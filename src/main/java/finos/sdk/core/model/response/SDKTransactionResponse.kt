package finos.sdk.core.model.response

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * One stored transaction: its [apiCode], the raw response [data] (a JSON string) and its images.
 * [customTempData] is filled on the client.
 */
@Keep
@Serializable
data class SDKTransactionResponse(
    val apiCode: String? = null,
    val data: String? = null,
    val imagePath1: String? = null,
    val imagePath2: String? = null,
    var customTempData: String? = null,
)
