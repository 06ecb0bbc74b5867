/*
 * Handles an error response from the liveness request by clearing the uploading flag and setting
 * the error flag. It builds the error by parsing the raw body, then attaches the status code and a
 * truncated copy of the body. The result goes to onError through the view model's
 * callbackErrorOnMain.
 */
package finos.sdk.obfuscated.ekyc

import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.interpreter.ErrorResponseParser
import finos.sdk.core.result.SDKResult
import finos.sdk.liveness.SDKLivenessViewModel

internal class LivenessResponseErrorHandler(
    private val viewModel: SDKLivenessViewModel,
    private val onError: (EKYCErrorEvent, EKYCErrorResult) -> Unit
) {
    suspend operator fun invoke(result: SDKResult.Error) {
        viewModel.isUploading = false
        viewModel.isError = true
        // Parse liveness error response for error code
        val body = result.rawBody
        val parsedError = ErrorResponseParser.parseLivenessErrorResponse(body)
        val error = parsedError.withContext(
            statusCode = result.statusCode,
            responseBody = ErrorResponseParser.truncateRaw(body)
        )
        viewModel.callbackErrorOnMain(onError, EKYCErrorEvent.LIVENESS_ERROR, error)
    }
}
