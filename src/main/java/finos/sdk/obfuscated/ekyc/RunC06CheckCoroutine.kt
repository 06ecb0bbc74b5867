/*
 * Sends a C06 check for the configured card through the view model's eKYC service under the given
 * transaction id, then routes the result to handleC06Success, C06ErrorHandler or
 * EkycErrorCoroutine.
 */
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
internal class RunC06CheckCoroutine(
    private val config: C06Config,
    private val viewModel: C06ViewModel,
    private val transactionId: String,
    private val onSuccess: OnResultSuccess,
    private val onError: OnResultError
) : suspend () -> Unit {
    override suspend fun invoke() {
        // requestNo comes only from Build.ID, so every check from the same device build sends the
        // same value.
        val request = CheckC06Request(
            requestNo = "mobile_${Build.ID}",
            sod = config.sod,
            idCard = config.cccdNumber,
            recentLocation = config.hometown,
        )
        // Both error paths receive only onError.
        viewModel.sdkEkycService.c06Check(transactionId, request)
            .onSuccess { handleC06Success(viewModel, onSuccess, onError, it) }
            .onError { C06ErrorHandler(viewModel, onError).handle(it) }
            .onException(EkycErrorCoroutine(viewModel, onError))
    }
}
