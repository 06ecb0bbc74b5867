/*
 * Converts a transport exception from the OCR service into an OCR_ERROR report, passed on through
 * callbackErrorOnMain with the caller's error callback.
 */
package finos.sdk.obfuscated.ekyc

import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.result.SDKResult
import finos.sdk.core.utils.EKLog

/**
 * Transport failures surface as OCR_ERROR; the exception message goes into the result, not the
 * log.
 */
internal suspend fun OcrViewModel.reportTransportError(
  callback: OnResultError,
  e: SDKResult.Exception,
) {
  EKLog.d("SDKOcrViewModel", "OCR service transport exception")
  val result = EKYCErrorResult.OCR_ERROR.withContext(message = e.message)
  callbackErrorOnMain(
    callback,
    EKYCErrorEvent.OCR_ERROR,
    result,
  )
}
