/*
 * Handles a successful C06 call by casting its payload to CheckC06Response and letting
 * ResponseInterpreter judge it. C06ViewModel then reports either the interpreted success event
 * with the raw data or C06_ERROR with the interpreter's error. So a call that succeeded at the
 * transport level can still end in the error callback.
 */
package finos.sdk.obfuscated.ekyc

import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.interpreter.InterpretationResult
import finos.sdk.core.interpreter.ResponseInterpreter
import finos.sdk.core.model.response.CheckC06Response
import finos.sdk.core.result.SDKResult
import finos.sdk.core.utils.EKLog

internal suspend fun handleC06Success(
    viewModel: C06ViewModel,
    successCallback: OnResultSuccess,
    errorCallback: OnResultError,
    success: SDKResult.Success<*>
) {
    EKLog.d("SDKC06ViewModel", "C06 response received")
    // This throws if data is null or is not a CheckC06Response.
    val c06Response = success.data as CheckC06Response
    val interpretation = ResponseInterpreter.interpretC06(c06Response)
    when (interpretation) {
        is InterpretationResult.Success ->
            C06ViewModel.notifySuccess(viewModel, successCallback, interpretation.event, success.data)

        is InterpretationResult.Failure ->
            C06ViewModel.notifyError(viewModel, errorCallback, EKYCErrorEvent.C06_ERROR, interpretation.error)
    }
}
