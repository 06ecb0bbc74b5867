package finos.sdk.obfuscated.ekyc

import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.utils.EKLog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
        // Unexpected exceptions become a network error, so a failure is always reported.
        val fail = try {
            withContext(Dispatchers.IO) {
                // A null result means the session started; any other value is the failure to report.
                StartEkycSessionJob().invoke()
            }
        } catch (e: Exception) {
            EKLog.e("FinOSeKYC", "sdk/init bootstrap: lỗi ngoài dự kiến: ${e.message}", e)
            EKYCErrorResult.SDK_NETWORK_ERROR
        }
        if (fail == null) {
            EKLog.d("FinOSeKYC", "sdk/init bootstrap: OK (session ready)")
            ScopedCallbackRunner(onReady).run()
            return
        }
        EKLog.e("FinOSeKYC", "sdk/init bootstrap failed: ${fail.code} ${fail.message}")
        callbackError(EKYCErrorEvent.SDK_START_ERROR, fail)
    }
}
