package finos.sdk.c06

import androidx.annotation.Keep

import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.define.EKYCEvent
import finos.sdk.core.model.response.SDKEkycResult
import finos.sdk.core.model.sdk.config.EKYCConfigSDK
import finos.sdk.obfuscated.ekyc.EkycSdkStarter

/**
 * Kept by name for host apps. Both callbacks default to no-ops, so a caller passing neither never
 * sees a result or an error.
 */
@Keep
object FinOSeKYCC06 {

    /**
     * Entry point của SDK EKYC — dùng trong host app.
     *
     * @param ekycConfigSDK cấu hình kyc config để gọi API
     * @param callbackSuccess callback khi SDK chạy hoàn tất
     */
    fun startEkyc(
        ekycConfigSDK: EKYCConfigSDK,
        callbackSuccess: (EKYCEvent, SDKEkycResult?) -> Unit = { _, _ -> },
        callbackError: (EKYCErrorEvent, EKYCErrorResult) -> Unit = { _, _ -> },
    ) {
        EkycSdkStarter.start(ekycConfigSDK, callbackSuccess, callbackError)
    }
}
