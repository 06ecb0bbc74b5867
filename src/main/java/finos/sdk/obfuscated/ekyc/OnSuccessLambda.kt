/*
 * Implements the success step of the face comparison as a suspending function object, so it can be
 * passed wherever a handler lambda is expected. The payload is cast and interpreted by
 * ResponseInterpreter. It is then either delivered with the interpreted event or routed to the
 * provider's notifyError. The provider and both callbacks are fixed at construction.
 */
package finos.sdk.obfuscated.ekyc

import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.interpreter.InterpretationResult
import finos.sdk.core.interpreter.ResponseInterpreter
import finos.sdk.core.model.response.CheckFaceResponse
import finos.sdk.core.model.response.SDKEkycResult
import finos.sdk.core.result.SDKResult
import finos.sdk.core.utils.EKLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Success handler of the face comparison: the answer is interpreted, then delivered as
 * checkFaceResponse on the main thread, or as FACE_ERROR when interpretation fails.
 */
internal class OnSuccessLambda(
    private val ekycServiceProvider: EkycServiceProvider,
    private val successCallback: OnResultSuccess,
    private val errorCallback: OnResultError,
) : suspend (SDKResult.Success<*>) -> Unit {
    override suspend fun invoke(success: SDKResult.Success<*>) {
        EKLog.d("SDKFaceServiceViewModel", "Face service response received")
        // Unchecked cast: any other payload throws ClassCastException before interpretation.
        val faceResponse = success.data as CheckFaceResponse
        when (val interpretation = ResponseInterpreter.interpretFace(faceResponse)) {
            is InterpretationResult.Success -> withContext(Dispatchers.Main.immediate) {
                successCallback(interpretation.event, SDKEkycResult(checkFaceResponse = faceResponse))
            }

            is InterpretationResult.Failure ->
                ekycServiceProvider.notifyError(errorCallback, EKYCErrorEvent.FACE_ERROR, interpretation.error)
        }
    }
}
