/*
 * Turns a successful liveness submission into a pass flag: it reads the response's result,
 * compares it with "pass" ignoring case, stores the outcome in the caller's shared BooleanRef and
 * logs it.
 */
package finos.sdk.obfuscated.ekyc

import finos.sdk.core.model.response.SubmitLivenessResponse
import finos.sdk.core.result.SDKResult
import finos.sdk.core.utils.EKLog
import kotlin.jvm.internal.Ref

/** Stores whether the active-liveness response result is "pass" in [isPass] and logs the outcome. */
internal class LivenessPassCheck(private val isPass: Ref.BooleanRef) {
    fun check(result: SDKResult.Success<*>) {
        val response = result.data as SubmitLivenessResponse
        val verdict = response.data?.result
        // A null data or result compares as false.
        val passed = verdict.equals("pass", ignoreCase = true)

        this.isPass.element = passed

        if (passed) {
            EKLog.d("SDKLivenessViewModel", "livenessActiveCheck succeeded")
        } else {
            EKLog.e("SDKLivenessViewModel", "livenessActiveCheck returned a non-pass result")
        }
    }
}
