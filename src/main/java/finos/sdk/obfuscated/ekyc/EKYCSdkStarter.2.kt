package finos.sdk.obfuscated.ekyc

import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.define.EKYCEvent
import finos.sdk.core.model.response.SDKEkycResult
import finos.sdk.core.model.sdk.config.EKYCConfigSDK
import org.koin.java.KoinJavaComponent

object EKYCSdkStarter {

    /**
     * Lazily resolved from Koin on first use, so Koin must be started before start or shutdown
     * runs.
     */
    private val service: OcrViewModel by KoinJavaComponent.inject(OcrViewModel::class.java)

    fun shutdown() {
        service.clearOcrState()
    }

    fun start(
        ekycConfigSDK: EKYCConfigSDK,
        callbackSuccess: (EKYCEvent, SDKEkycResult) -> Unit = { _, _ -> },
        callbackError: (EKYCErrorEvent, EKYCErrorResult) -> Unit = { _, _ -> }
    ) {
        // A null appKey holder and a blank key fail the same way, before any OCR call.
        if(ekycConfigSDK.appKey?.appKey.isNullOrBlank()) {
            callbackError.invoke(
                EKYCErrorEvent.SDK_START_ERROR,
                EKYCErrorResult.SDK_START_ERROR
            )
            return
        }
        val ocrConfig = ekycConfigSDK.ocrConfig
        if (ocrConfig == null) {
            callbackError.invoke(
                EKYCErrorEvent.SDK_START_ERROR,
                EKYCErrorResult.SDK_START_ERROR
            )
            return
        }
        service.verifyNationalId(
            ocrConfig,
            callbackSuccess,
            callbackError
        )
    }

}
