package finos.sdk.obfuscated.ekyc

import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.define.EKYCEvent
import finos.sdk.core.model.response.SDKEkycResult

internal class FetchTransactionResultLambda(
    private val onSuccess: (EKYCEvent, SDKEkycResult?) -> Unit,
    private val onFailure: (EKYCErrorEvent, EKYCErrorResult) -> Unit
) : (EKYCEvent, SDKEkycResult?, String?) -> Unit {
    override fun invoke(event: EKYCEvent, result: SDKEkycResult?, errorMessage: String?) {
        if (errorMessage == null) {
            onSuccess(event, result)
        } else {
            // On failure the message is ignored and FETCH_HISTORY_ERROR is always reported.
            onFailure(EKYCErrorEvent.SDK_DETAIL, EKYCErrorResult.FETCH_HISTORY_ERROR)
        }
    }
}
