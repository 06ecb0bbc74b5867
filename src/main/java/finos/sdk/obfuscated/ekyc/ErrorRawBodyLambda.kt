/*
 * Passes an error's raw body to the callback with false, or "HTTP 500"-style text when the body is
 * null.
 */
package finos.sdk.obfuscated.ekyc

import finos.sdk.core.result.SDKResult

internal class ErrorRawBodyLambda(
    private val callback: suspend (Boolean, String) -> Unit
) {
    suspend operator fun invoke(result: SDKResult.Error) {
        val rawBody = result.rawBody ?: "HTTP ${result.statusCode}"
        callback(false, rawBody)
    }
}
