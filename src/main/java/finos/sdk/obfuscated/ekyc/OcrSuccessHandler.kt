/*
 * Interprets a successful OCR response against the expected document side and today's date, then
 * forwards the outcome through OcrViewModel. The front ID number cached on the view model is read
 * and written only under viewModel.lock. It reaches the interpreter only when it was stored for
 * the same session. After a successful front-side read, the session id and the newly extracted
 * number replace the cache, so later calls in that session receive it.
 */
package finos.sdk.obfuscated.ekyc

import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.SDKResponseKey
import finos.sdk.core.interpreter.InterpretationResult
import finos.sdk.core.interpreter.ResponseInterpreter
import finos.sdk.core.model.response.CheckOcrResponse
import finos.sdk.core.model.sdk.config.OcrConfig
import finos.sdk.core.result.SDKResult
import finos.sdk.core.utils.EKLog

internal suspend fun handleOcrSuccess(
    viewModel: OcrViewModel,
    config: OcrConfig,
    successCallback: OnResultSuccess,
    errorCallback: OnResultError,
    sessionId: String,
    success: SDKResult.Success<*>
) {
    val ocrResponse = success.data as CheckOcrResponse
    // Diagnostic: log the OCR summary action and details
    val action = ocrResponse.result?.summary?.action
    val details = ocrResponse.result?.summary?.details
        ?.map { d -> "${d?.code}: ${d?.message}" }
    EKLog.d("SDKOcrViewModel", "OCR response received -> summary.action=$action, summary.details=$details")
    // This is empty when the result or its details are missing, and only the first detail's type
    // decides the cache update below.
    val docType = ocrResponse.result?.details
        ?.firstOrNull()?.type.orEmpty()
    // Calendar.MONTH is zero-based, hence the +1. For example, March yields 2 and is passed as 3.
    val now = java.util.Calendar.getInstance()
    // The cached id only applies to the same session
    val cachedOcrId =
        synchronized(viewModel.lock) {
            // A number cached under another sessionId is dropped to null, so it never crosses
            // sessions.
            viewModel.ocrFrontIdNumber.takeIf { viewModel.ocrSessionId == sessionId }
        }
    val interpretation = ResponseInterpreter.interpretOcr(
        ocrResponse,
        config.expectedDocumentSide,
        cachedOcrId,
        now.get(java.util.Calendar.YEAR),
        now.get(java.util.Calendar.MONTH) + 1,
        now.get(java.util.Calendar.DAY_OF_MONTH)
    )

    when (interpretation) {
        is InterpretationResult.Success -> {
            val ocrId = interpretation.data?.extractedFrontIdNumber
            synchronized(viewModel.lock) {
                // Only a front document updates the cache, and a back or unrecognised type leaves
                // it alone. A null ocrId clears the cached number.
                when {
                    SDKResponseKey.isFrontDocumentType(docType) -> {
                        viewModel.ocrSessionId = sessionId
                        viewModel.ocrFrontIdNumber = ocrId
                    }

                    SDKResponseKey.isBackDocumentType(docType) -> Unit
                }
            }
            // Callbacks run after the lock is released.
            OcrViewModel.forwardSuccess(viewModel, successCallback, interpretation.event, success.data)
        }

        is InterpretationResult.Failure ->
            OcrViewModel.forwardError(viewModel, errorCallback, EKYCErrorEvent.OCR_ERROR, interpretation.error)
    }
}
