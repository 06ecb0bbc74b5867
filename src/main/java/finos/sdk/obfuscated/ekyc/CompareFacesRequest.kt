/*
 * Sends the selfie and ID image parts to the eKYC service's compare check and routes the outcome:
 * a success goes to OnSuccessLambda, an error result to FaceErrorHandler.handle, and an exception
 * to a FaceTransportErrorRoutine built with the same provider and error callback.
 */
package finos.sdk.obfuscated.ekyc

import finos.sdk.core.result.onException
import finos.sdk.core.result.onError
import finos.sdk.core.result.onSuccess
import okhttp3.MultipartBody

internal suspend fun compareFacesRequest(
    ekycServiceProvider: EkycServiceProvider,
    transactionId: String,
    requestId: String,
    selfieImage: MultipartBody.Part,
    idImage: MultipartBody.Part,
    successCallback: OnResultSuccess,
    errorCallback: OnResultError
) {
    val ekycService = ekycServiceProvider.ekycService
    val result = ekycService.compareCheck(transactionId, requestId,
        selfieImage, idImage)
    // The three handlers are chained on one result, and each reacts only to its own result kind.
    result
        .onSuccess(
            OnSuccessLambda(
                ekycServiceProvider, successCallback, errorCallback)
        )
        .onError {
            FaceErrorHandler(
                ekycServiceProvider, errorCallback).handle(it)
        }
        .onException {
            FaceTransportErrorRoutine(
                ekycServiceProvider, errorCallback)
        }
}
