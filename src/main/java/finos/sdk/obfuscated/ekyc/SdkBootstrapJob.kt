package finos.sdk.obfuscated.ekyc

import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.utils.EKLog
import finos.sdk.ekyc.FinOSeKYC

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// sdk/init bootstrap chạy ngầm song song khi mở OCR; nếu fail thì đá lỗi ra màn hình eKYC.
internal class SdkBootstrapJob {
  suspend fun run() {
    EKLog.d("FinOSeKYC", "sdk/init bootstrap: chạy ngầm song song khi mở OCR (hạn 60000ms)...")
    val fail = startSession()
    if (fail == null) {
      // Thành công — không làm gì.
      EKLog.d("FinOSeKYC", "sdk/init bootstrap: OK (session ready in background)")
      return
    }

    EKLog.e("FinOSeKYC", "sdk/init bootstrap failed in background: ${fail.code} ${fail.message} -> đá ra màn hình eKYC")
    // Đá thất bại ra màn hình eKYC: ưu tiên dismisser, fallback về sendErrorResult.
    val dismisser = FinOSeKYC.activeSessionDismisser
    // Cleared before the call so a later failure cannot reuse the same dismisser.
    FinOSeKYC.activeSessionDismisser = null
    if (dismisser != null) {
      dismisser.invoke(EKYCErrorEvent.SDK_START_ERROR, fail)
    } else {
      FinOSeKYC.sendErrorResult(EKYCErrorEvent.SDK_START_ERROR, fail)
    }
  }

  /** One sdk/init attempt on the IO dispatcher: null when the session started, otherwise the failure. */
  suspend fun startSession(): EKYCErrorResult? =
    // Unexpected exceptions become a network error, so a failure is always reported.
    try {
      withContext(Dispatchers.IO) {
        // A null result means the session started; any other value is the failure to report.
        StartEkycSessionJob().invoke()
      }
    } catch (e: Exception) {
      EKLog.e("FinOSeKYC", "sdk/init bootstrap: lỗi ngoài dự kiến: ${e.message}", e)
      EKYCErrorResult.SDK_NETWORK_ERROR
    }
}
