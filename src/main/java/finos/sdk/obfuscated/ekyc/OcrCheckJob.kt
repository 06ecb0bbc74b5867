/*
 * Holds what one OCR request needs and runs it, routing each of the three outcomes of the service
 * call. runOcrCheck sends the transaction id, a request id, the image and the side. A success goes
 * to handleOcrSuccess, while both failure kinds first call reset. An API error is returned for the
 * caller to report, whereas a transport exception is reported here at once.
 */
package finos.sdk.obfuscated.ekyc

import finos.sdk.core.constant.SDKFinOS
import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.interpreter.ErrorResponseParser
import finos.sdk.core.model.sdk.config.OcrConfig
import finos.sdk.core.result.onError
import finos.sdk.core.result.onException
import finos.sdk.core.result.onSuccess
import finos.sdk.core.service.android.SDKEkycService
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * One OCR call: [reset] clears the session state after a failed call, [transactionId] is the
 * resolved transaction id and [errorCallback] receives the errors the handlers report.
 */
internal class EkycOperation(
    val reset: () -> Unit,
    val transactionId: String,
    val errorCallback: OnResultError,
)

/**
 * Sends one card side to the OCR service. An accepted answer goes through [handleOcrSuccess]
 * and a transport failure through [reportTransportError]; an API error is returned as the
 * event and result to report.
 */
internal suspend fun OcrViewModel.runOcrCheck(
    sdkEkycService: SDKEkycService,
    operation: EkycOperation,
    image: MultipartBody.Part,
    side: RequestBody,
    ocrConfig: OcrConfig,
    onSuccess: OnResultSuccess,
): Pair<EKYCErrorEvent, EKYCErrorResult>? {
    /**
     * Stays null unless onError runs, so null tells the caller there is nothing further to report,
     * including after a transport exception.
     */
    var failure: Pair<EKYCErrorEvent, EKYCErrorResult>? = null
    sdkEkycService.ocrCheck(operation.transactionId, SDKFinOS.getOrCreateRequestId(), image, side)
        .onSuccess {
            handleOcrSuccess(this, ocrConfig, onSuccess, operation.errorCallback, operation.transactionId, it)
        }
        .onError { error ->
            operation.reset()
            val raw = error.rawBody
            // The parsed error also carries the HTTP status and a truncated copy of the raw body
            // for the host.
            failure = EKYCErrorEvent.OCR_ERROR to ErrorResponseParser.parseOcrErrorResponse(raw)
                .withContext(statusCode = error.statusCode, responseBody = ErrorResponseParser.truncateRaw(raw))
        }
        .onException { exception ->
            operation.reset()
            reportTransportError(operation.errorCallback, exception)
        }
    return failure
}
