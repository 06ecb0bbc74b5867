/*
 * Two entry objects check an SDK config and pass it to a view model resolved from Koin. The
 * internal starter needs an app key and c06Config and calls C06ViewModel.start. The public starter
 * needs a non-blank app key and an ocrConfig and calls OcrViewModel.verifyNationalId; shutdown
 * cancels OCR on that same instance. If a check fails, SDK_START_ERROR goes to the error callback
 * and the view model is not touched. The default callbacks discard everything.
 */
package finos.sdk.obfuscated.ekyc

import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.define.EKYCEvent
import finos.sdk.core.model.response.SDKEkycResult
import finos.sdk.core.model.sdk.config.EKYCConfigSDK
import finos.sdk.core.utils.isNull
import org.koin.java.KoinJavaComponent

/**
 * Entry point for SDK-level eKYC invocation.
 */
internal object EkycSdkStarter {

    /**
     * Injection is lazy, so Koin is first queried when start passes validation, and every later
     * call reuses the same controller.
     */
    private val controllerLazy = KoinJavaComponent.inject<C06ViewModel>(C06ViewModel::class.java)

    private val controller: C06ViewModel get() = controllerLazy.value

    private fun ignoreSuccess(@Suppress("UNUSED_PARAMETER") event: EKYCEvent, @Suppress("UNUSED_PARAMETER") result: SDKEkycResult?) = Unit

    private fun ignoreError(@Suppress("UNUSED_PARAMETER") event: EKYCErrorEvent, @Suppress("UNUSED_PARAMETER") result: EKYCErrorResult) = Unit

    fun start(
        ekycConfigSDK: EKYCConfigSDK,
        callbackSuccess: (EKYCEvent, SDKEkycResult?) -> Unit = ::ignoreSuccess,
        callbackError: (EKYCErrorEvent, EKYCErrorResult) -> Unit = ::ignoreError,
    ) {
        // Each failed check reports SDK_START_ERROR once and returns before the controller is
        // resolved.
        if (isNull(ekycConfigSDK.appKey?.appKey)) {
            callbackError(EKYCErrorEvent.SDK_START_ERROR, EKYCErrorResult.SDK_START_ERROR)
            return
        }
        if (ekycConfigSDK.c06Config == null) {
            callbackError(EKYCErrorEvent.SDK_START_ERROR, EKYCErrorResult.SDK_START_ERROR)
            return
        }
        // run binds the config as this for the start call, and the callbacks are passed on
        // unchanged.
        ekycConfigSDK.c06Config?.run {
            controller.start(
                c06Config = this,
                callbackSuccess = callbackSuccess,
                callbackError = callbackError,
            )
        }
    }
}

object EKYCSdkStarter {

    /**
     * The by-inject delegate resolves once on first use, so shutdown cancels OCR on the same
     * instance that start used.
     */
    private val service: OcrViewModel by KoinJavaComponent.inject(OcrViewModel::class.java)

    fun shutdown() {
        service.cancelOcr()
    }

    fun start(
        ekycConfigSDK: EKYCConfigSDK,
        callbackSuccess: (EKYCEvent, SDKEkycResult) -> Unit = { _, _ -> },
        callbackError: (EKYCErrorEvent, EKYCErrorResult) -> Unit = { _, _ -> }
    ) {
        // Unlike the internal starter, a whitespace-only app key also fails here, as does a
        // missing appKey holder.
        if(ekycConfigSDK.appKey?.appKey.isNullOrBlank()) {
            callbackError.invoke(
                EKYCErrorEvent.SDK_START_ERROR,
                EKYCErrorResult.SDK_START_ERROR
            )
            return
        }
        // Reading ocrConfig into a local lets the null check smart-cast it for the
        // verifyNationalId call.
        val ocrConfig = ekycConfigSDK.ocrConfig
        if (ocrConfig == null) {
            callbackError.invoke(
                EKYCErrorEvent.SDK_START_ERROR,
                EKYCErrorResult.SDK_START_ERROR
            )
            return
        }
        // This success callback takes a non-null SDKEkycResult, unlike the nullable one in the
        // internal starter.
        service.verifyNationalId(
            ocrConfig,
            callbackSuccess,
            callbackError
        )
    }

}
