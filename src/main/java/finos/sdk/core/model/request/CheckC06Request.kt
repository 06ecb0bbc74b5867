package finos.sdk.core.model.request

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/** Body of the C06 check. */
@Keep
@Serializable
data class CheckC06Request(
    val requestNo: String,
    val sod: String,
    val idCard: String,
    val recentLocation: String,
)
