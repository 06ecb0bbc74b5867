package finos.sdk.core.model.response

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/** One result image ([imagePath]: URL or base64) and its title. */
@Keep
@Serializable
data class SDKImageResultModel(
    val imagePath: String,
    val title: String,
)
