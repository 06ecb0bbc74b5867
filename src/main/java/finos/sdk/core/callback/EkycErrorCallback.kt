package finos.sdk.core.callback

import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult

/** Host callback for error events. */
fun interface EkycErrorCallback {
    fun onError(event: EKYCErrorEvent, errorCause: EKYCErrorResult)
}
