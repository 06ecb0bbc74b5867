/*
 * Nested liveness answer in which every level defaults to null, so readers walk result, details
 * and liveFace with safe calls.
 */
package finos.sdk.core.model.response

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/** Liveness verdict: `result.details.liveFace.value`. */
@Keep
@Serializable
data class CheckLivenessResponse(
    val result: Result? = null,
) {
    @Keep
    @Serializable
    data class Result(
        val details: Details? = null,
    )

    @Keep
    @Serializable
    data class Details(
        val liveFace: CommonField? = null,
    )
}
