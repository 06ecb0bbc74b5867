package finos.sdk.obfuscated.ekyc

import finos.sdk.core.result.SDKResult

/** Success callback continuation — invokes [callback] with true + result data. */
class SuccessCallbackContinuation(
    private val callback: suspend (Boolean, Any?) -> Unit
) {
    /**
     * The first argument is always true and the second is the payload of the success result.
     */
    suspend operator fun invoke(successResult: SDKResult.Success<*>) {
        callback(true, successResult.data)
    }
}
