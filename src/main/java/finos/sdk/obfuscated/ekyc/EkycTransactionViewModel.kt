package finos.sdk.obfuscated.ekyc

import finos.sdk.core.base.SDKBaseViewModel
import finos.sdk.core.define.EKYCEvent
import finos.sdk.core.model.response.SDKEkycResult
import finos.sdk.core.model.response.SDKListTransactionResponse
import finos.sdk.core.model.response.SDKTransactionResponse
import finos.sdk.core.result.onError
import finos.sdk.core.result.onException
import finos.sdk.core.result.onSuccess
import finos.sdk.core.service.android.SDKEkycService

/**
 * Receives a history fetch: true with the SDKListTransactionResponse, or false with the failure
 * text.
 */
internal typealias TransactionHistoryBlock = suspend (Boolean, Any?) -> Unit

/**
 * Transaction history: the stored records of a transaction for the summary screen, the host's
 * latest-transaction lookup and its result images. Koin keeps one instance for the container.
 */
internal class EkycTransactionViewModel(
    private val sdkEkycService: SDKEkycService
) : SDKBaseViewModel() {

    suspend fun fetchLatestTransaction(transactionId: String, block: TransactionHistoryBlock) {
        sdkEkycService.getTransactionHistory(transactionId)
            .onSuccess { SuccessCallbackContinuation(block)(it) }
            .onError { ErrorRawBodyLambda(block)(it) }
            .onException(ExceptionMessageCoroutine(block))
    }

    /**
     * The records of [transactionId] on the main thread; a failed fetch gives an empty list.
     */
    fun syncLastResult(transactionId: String, callback: suspend (List<SDKTransactionResponse>) -> Unit) {
        launchOnViewModelScope("JobFetchLastResultSync") {
            fetchLatestTransaction(transactionId) { success, data ->
                val transactions = (data as? SDKListTransactionResponse)?.result?.details?.transactions?.elements
                callback(if (success) transactions.orEmpty() else emptyList())
            }
        }
    }

    fun syncLastResultDetail(transactionId: String, action: (EKYCEvent, SDKEkycResult?, String?) -> Unit) {
        launchOnViewModelScope("JobFetchLastResultDetailSync") {
            fetchLatestTransaction(transactionId, TransactionCheckLambda(action))
        }
    }

    /**
     * The four result images of [transactionId]: (true, List<SDKImageResultModel>), or false with
     * the failure text.
     */
    fun syncImage(transactionId: String, callback: (Boolean, Any?) -> Unit) {
        launchOnViewModelScope("JobFetchImageSync") {
            fetchLatestTransaction(transactionId) { success, data ->
                selectImageResults(success, data) { selected, json ->
                    if (selected && json != null) {
                        val images = SDKEncryptionUtils.fromJson(json)
                        buildImageList(images.ocrFront, images.ocrBack, images.liveImage, images.nfcImage) { done, list ->
                            callback(done, list)
                        }
                    } else {
                        callback(false, json)
                    }
                }
            }
        }
    }
}
