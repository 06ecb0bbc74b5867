package finos.sdk.core.callback

import finos.sdk.core.define.EKYCEvent
import finos.sdk.core.model.response.SDKEkycResult

/** Host callback for success events; [result] is null for events without data. */
fun interface EkycSuccessCallback {
    fun onSuccess(event: EKYCEvent, result: SDKEkycResult?)
}
