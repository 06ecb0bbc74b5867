package finos.sdk.core.model.response

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/** One extracted value of a backend response. */
@Keep
@Serializable
data class CommonField(
    val value: String? = null,
)
