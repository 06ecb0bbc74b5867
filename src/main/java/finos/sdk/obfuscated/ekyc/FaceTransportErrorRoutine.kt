/*
 * Logs a face service transport failure, then has the reporter send the callback a FACE_ERROR
 * event with the SDK_NETWORK_ERROR result.
 */
package finos.sdk.obfuscated.ekyc

import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.utils.EKLog

internal suspend fun FaceTransportErrorRoutine(
    reporter: EkycServiceProvider,
    callback: (EKYCErrorEvent, EKYCErrorResult) -> Unit
) {
    EKLog.d("SDKFaceServiceViewModel", "Face service transport exception")
    reporter.notifyError(
        callback,
        EKYCErrorEvent.FACE_ERROR,
        EKYCErrorResult.SDK_NETWORK_ERROR
    )
}
