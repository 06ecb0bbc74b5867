/*
 * Active liveness answer; data and its result are nullable, so a missing verdict arrives as null.
 */
package finos.sdk.core.model.response

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/** Answer of the active liveness check; `data.result` is "pass" for a live face. */
@Keep
@Serializable
data class SubmitLivenessResponse(
    val data: Data? = null,
) {
    @Keep
    @Serializable
    data class Data(
        val result: String? = null,
    )
}
