/*
 * Turns a failed C06 result into an error report: the raw body is parsed as a C06 error, given the
 * status code and a truncated copy of the body, then sent to the view model as C06_ERROR.
 */
package finos.sdk.obfuscated.ekyc

import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.interpreter.ErrorResponseParser
import finos.sdk.core.result.SDKResult

internal class C06ErrorHandler(
  private val dispatcher: C06ViewModel,
  private val callback: (EKYCErrorEvent, EKYCErrorResult) -> Unit,
) {
  suspend fun handle(error: SDKResult.Error) {
    val raw = error.rawBody
    val errorCause =
      ErrorResponseParser.parseC06ErrorResponse(raw)
        .withContext(statusCode = error.statusCode, responseBody = ErrorResponseParser.truncateRaw(raw))
    dispatcher.notifyError(callback, EKYCErrorEvent.C06_ERROR, errorCause)
  }
}
