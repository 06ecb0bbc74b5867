package finos.sdk.obfuscated.ekyc

import finos.sdk.core.result.onException
import finos.sdk.core.result.onError
import finos.sdk.core.result.onSuccess
import okhttp3.MultipartBody

internal suspend fun compareFacesRequest(
    ekycServiceProvider: EkycServiceProvider,
    ekSessionId: String,
    signature: String,
    selfieImage: MultipartBody.Part,
    selfieId: MultipartBody.Part,
    successCallback: OnResultSuccess,
    errorCallback: OnResultError
) {
    // The service is looked up from the provider on every call.
    val ekycService = ekycServiceProvider.ekycService
    val result = ekycService.compareCheck(ekSessionId, signature,
        selfieImage, selfieId)
    // Success, API error and exception outcomes each get their own handler. The success handler is
    // also given errorCallback.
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
