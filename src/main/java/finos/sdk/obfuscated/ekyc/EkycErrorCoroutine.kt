package finos.sdk.obfuscated.ekyc

import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.result.SDKResult
import finos.sdk.core.utils.EKLog

/**
 * Reports a C06 transport failure as C06_ERROR with the network error result.
 */
internal class EkycErrorCoroutine(
    private val viewModel: C06ViewModel,
    private val callback: OnResultError,
) : suspend (SDKResult.Exception) -> Unit {
    override suspend fun invoke(exception: SDKResult.Exception) {
        EKLog.d("SDKC06ViewModel", "C06 service transport exception")
        viewModel.notifyError(
            callback,
            EKYCErrorEvent.C06_ERROR,
            EKYCErrorResult.SDK_NETWORK_ERROR
        )
    }
}
