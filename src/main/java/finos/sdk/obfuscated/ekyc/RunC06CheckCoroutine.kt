package finos.sdk.obfuscated.ekyc

import android.os.Build

import finos.sdk.core.model.request.CheckC06Request
import finos.sdk.core.model.sdk.config.C06Config
import finos.sdk.core.result.onError
import finos.sdk.core.result.onException
import finos.sdk.core.result.onSuccess

/**
 * Sends the C06 check request and dispatches the result to the success, error and exception handlers.
 */
class RunC06CheckCoroutine(
    private val config: C06Config,
    private val viewModel: C06CheckViewModel,
    private val transactionId: String,
    private val onSuccess: (Any?, Any?) -> Any?,
    private val onError: (Any?, Any?) -> Any?
) : suspend () -> Unit {
    override suspend fun invoke() {
        // requestNo is built from the device build ID, so every request from the same build
        // carries the same number.
        val request = CheckC06Request(
            requestNo = "mobile_${Build.ID}",
            sod = config.sod,
            idCard = config.idCardNumber,
            recentLocation = config.recentLocation,
        )
        // onError is passed to all three handlers, including the success handler, so it can be
        // reached from any outcome.
        viewModel.ekycService.c06Check(transactionId, request)
            .onSuccess(C06ResponseHandler(viewModel, onSuccess, onError))
            .onError(C06ErrorHandler(viewModel, onError))
            .onException(EkycErrorCoroutine(viewModel, onError))
    }
}
