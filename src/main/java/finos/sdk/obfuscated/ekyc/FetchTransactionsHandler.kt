/*
 * Turns a (success, data) result into one of two typed callbacks. On success it reports the
 * latest-transaction fetch event with the image results found in the data. On failure it reports a
 * fetch-history error under the SDK detail event.
 */
package finos.sdk.obfuscated.ekyc

import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.define.EKYCEvent
import finos.sdk.core.model.response.SDKImageResultModel

internal class FetchTransactionsHandler(
    private val onSuccess: (EKYCEvent, List<SDKImageResultModel>) -> Unit,
    private val onFailure: (EKYCErrorEvent, EKYCErrorResult) -> Unit
) : (Boolean, Any?) -> Unit {
    override operator fun invoke(success: Boolean, data: Any?) {
        if (success) {
            // Data that is not a list gives an empty list; items of other types are dropped.
            val images = (data as? List<*>)?.filterIsInstance<SDKImageResultModel>().orEmpty()
            onSuccess(EKYCEvent.FETCH_LATEST_TRANSACTION_SUCCESS, images)
        } else {
            // The failure path ignores data and always passes the same fixed event and error pair.
            onFailure(EKYCErrorEvent.SDK_DETAIL, EKYCErrorResult.FETCH_HISTORY_ERROR)
        }
    }
}
