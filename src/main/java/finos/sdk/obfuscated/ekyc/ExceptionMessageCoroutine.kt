package finos.sdk.obfuscated.ekyc

import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.result.SDKResult

/**
 * Reports a failed result with the exception's message, falling back to the generic unknown error message.
 */
class ExceptionMessageCoroutine(
    private val callback: suspend (Boolean, String) -> Unit
) : suspend (SDKResult.Exception) -> Unit {
    override suspend operator fun invoke(error: SDKResult.Exception) {
        // A null exception message falls back to the generic unknown-error text, so the callback
        // always receives a string.
        callback(false, (error.message ?: EKYCErrorResult.ERROR_UNKNOWN.message))
    }
}
