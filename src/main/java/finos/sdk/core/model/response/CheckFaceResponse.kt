/*
 * Decodable face-compare answer; a null result is what ResponseInterpreter.interpretFace turns
 * into an error.
 */
package finos.sdk.core.model.response

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/** Answer of the face compare: the verdict ([Result.match]) and the score in percent. */
@Keep
@Serializable
data class CheckFaceResponse(
    val result: Result? = null,
) {
    @Keep
    @Serializable
    data class Result(
        val match: String? = null,
        val matchScore: Double? = null,
    )
}
