/*
 * Sends a selfie and an ID photo for face comparison and routes every failure through
 * EkycErrorSink under the stage "FACE". compareFaces wraps both image paths as JPEG multipart
 * parts, resolves a transaction ID, draws a fresh random request ID, and launches
 * compareFacesRequest on the view model scope. Error results returned by the request go through
 * reportFaceError. Exceptions thrown inside the launched job go through reportThrowable. Both
 * paths tag the error result with the same request ID.
 */
package finos.sdk.obfuscated.ekyc

import finos.sdk.core.base.SDKBaseViewModel
import finos.sdk.core.constant.SDKFinOS
import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.define.EKYCEvent
import finos.sdk.core.model.response.SDKEkycResult
import finos.sdk.core.model.sdk.config.FaceServiceConfig
import finos.sdk.core.service.android.SDKEkycService
import finos.sdk.core.utils.EKLog
import finos.sdk.core.utils.EkycErrorSink
import java.io.File
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

internal class EkycServiceProvider(
    internal val ekycService: SDKEkycService
) : SDKBaseViewModel() {
    /**
     * Attaches the request ID to the error result before the sink sees it, so the reported and
     * delivered result carry it.
     */
    private fun reportFaceError(
        requestId: String,
        transactionId: String,
        callbackError: (EKYCErrorEvent, EKYCErrorResult) -> Unit,
        errorEvent: EKYCErrorEvent,
        errorResult: EKYCErrorResult
    ) {
        EkycErrorSink.report(
            errorEvent = errorEvent,
            errorResult = errorResult.withContext(requestId = requestId),
            stage = "FACE",
            transactionId = transactionId,
            callback = callbackError
        )
    }

    /**
     * The sink chooses the event and result, defaulting to FACE_ERROR and SDK_NETWORK_ERROR. The
     * request ID is only added in the wrapping callback, so the caller's result carries it after
     * that choice.
     */
    private fun reportThrowable(requestId: String, transactionId: String, t: Throwable, callbackError: (EKYCErrorEvent, EKYCErrorResult) -> Unit) {
        EkycErrorSink.reportThrowable(
            throwable = t,
            defaultEvent = EKYCErrorEvent.FACE_ERROR,
            defaultResult = EKYCErrorResult.SDK_NETWORK_ERROR,
            stage = "FACE",
            transactionId = transactionId,
            callback = { errorEvent, errorResult ->
                callbackError(errorEvent, errorResult.withContext(requestId = requestId))
            }
        )
    }

    fun compareFaces(
        faceServiceConfig: FaceServiceConfig,
        callbackSuccess: (EKYCEvent, SDKEkycResult) -> Unit,
        callbackError: (EKYCErrorEvent, EKYCErrorResult) -> Unit
    ) {
        // Create file parts for both images
        val selfieFile = File(faceServiceConfig.selfieImagePath)
        // asRequestBody only wraps the file, so a missing or unreadable path is not detected here
        // but when the body is written.
        val selfieRequestBody = selfieFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
        // The server receives the two images under the form field names "selfie" and "id".
        val selfieFilePart = MultipartBody.Part.createFormData("selfie", selfieFile.name, selfieRequestBody)
        
        val idFile = File(faceServiceConfig.idImagePath)
        val idRequestBody = idFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
        val idFilePart = MultipartBody.Part.createFormData("id", idFile.name, idRequestBody)

        val transactionId = SDKFinOS.resolveTransactionId(faceServiceConfig.transactionId)
        // A new ID is drawn on each call and is shared by both error paths of that call.
        val requestId = UUID.randomUUID().toString()
        EKLog.d("SDKFaceServiceViewModel", "face comparison request prepared")
        // Binds the request and transaction IDs so compareFacesRequest only has to pass the event
        // and result.
        val reportFaceErrorLambda = { event: EKYCErrorEvent, result: EKYCErrorResult ->
            reportFaceError(requestId, transactionId, callbackError, event, result)
        }

        launchOnViewModelScope(
            "JobCheckFaceServiceSync",
            onError = { t: Throwable ->
                reportThrowable(requestId, transactionId, t, callbackError)
            },
            block = {
                compareFacesRequest(this, transactionId, requestId, selfieImage = selfieFilePart, idImage = idFilePart,
                    successCallback = callbackSuccess, errorCallback = reportFaceErrorLambda)
            }
        )
    }
}
