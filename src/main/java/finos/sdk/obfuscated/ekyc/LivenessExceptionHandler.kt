/*
 * Handles a thrown liveness failure by clearing the uploading flag and setting the error flag. It
 * then passes a liveness error carrying the exception message to onError through the view model's
 * callbackErrorOnMain.
 */
package finos.sdk.obfuscated.ekyc

import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.result.SDKResult
import finos.sdk.liveness.SDKLivenessViewModel

internal class LivenessExceptionHandler(
    private val viewModel: SDKLivenessViewModel,
    private val onError: (EKYCErrorEvent, EKYCErrorResult) -> Unit
) {
	suspend operator fun invoke(result: SDKResult.Exception) {
        viewModel.isUploading = false
        viewModel.isError = true
		val error = EKYCErrorResult.LIVENESS_ERROR.withContext(responseBody = result.message)
		viewModel.callbackErrorOnMain(onError, EKYCErrorEvent.LIVENESS_ERROR, error)
    }
}
