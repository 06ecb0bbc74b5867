/*
 * Runs the session bootstrap as a suspending function object and turns its outcome into exactly
 * one of two callbacks.
 */
package finos.sdk.obfuscated.ekyc

import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.utils.EKLog

import kotlinx.coroutines.CoroutineScope

/**
 * sdk/init bootstrap that a module start waits for: ready runs [onReady], a failure goes to
 * [callbackError] as SDK_START_ERROR. Both run in the launching coroutine (the main dispatcher).
 */
internal class SdkBootstrapWithCallbacksJob(
    private val onReady: () -> Unit,
    private val callbackError: (EKYCErrorEvent, EKYCErrorResult) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        EKLog.d("FinOSeKYC", "sdk/init bootstrap (hạn 60000ms)...")
        val fail = SdkBootstrapJob().startSession()
        // A null from startSession is treated as a ready session; anything else is the failure.
        if (fail == null) {
            EKLog.d("FinOSeKYC", "sdk/init bootstrap: OK (session ready)")
            ScopedCallbackRunner(onReady).run()
            return
        }
        EKLog.e("FinOSeKYC", "sdk/init bootstrap failed: ${fail.code} ${fail.message}")
        // The failure from startSession is passed on unchanged, so its code, message and any
        // context reach the host.
        callbackError(EKYCErrorEvent.SDK_START_ERROR, fail)
    }
}
