/*
 * Reports a failed face-service result: the raw body is parsed as a face error, given the status
 * code and a truncated copy of the body, logged at debug level, then dispatched as FACE_ERROR.
 */
package finos.sdk.obfuscated.ekyc

import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.interpreter.ErrorResponseParser
import finos.sdk.core.result.SDKResult
import finos.sdk.core.utils.EKLog

internal class FaceErrorHandler(
  private val dispatcher: EkycServiceProvider,
  private val callback: (EKYCErrorEvent, EKYCErrorResult) -> Unit,
) {
  suspend fun handle(error: SDKResult.Error) {
    val raw = error.rawBody
    val errorCause =
      ErrorResponseParser.parseFaceErrorResponse(raw)
        .withContext(statusCode = error.statusCode, responseBody = ErrorResponseParser.truncateRaw(raw))
    EKLog.d("SDKFaceServiceViewModel", "Face service returned an error")
    dispatcher.notifyError(callback, EKYCErrorEvent.FACE_ERROR, errorCause)
  }
}
