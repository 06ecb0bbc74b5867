/*
 * Decodable C06 answer. Every field defaults to null, and ResponseInterpreter.interpretC06 decides
 * pass or fail from status, code and verified.
 */
package finos.sdk.core.model.response

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/** Answer of the C06 check of the chip data. */
@Keep
@Serializable
data class CheckC06Response(
    val status: String? = null,
    val code: String? = null,
    val message: String? = null,
    val result: C06Result? = null,
) {
    @Keep
    @Serializable
    data class C06Result(
        val verified: Boolean? = null,
    )
}
