/*
 * Checks the configuration and hands the liveness selfie to the Koin-provided view model for
 * upload; the same view model also cancels it. start checks the app key first, then
 * livenessConfig, and reports the first missing value once through callbackError before any
 * upload. Only when both checks pass does uploadFace receive the config, the image file and both
 * callbacks.
 */
package finos.sdk.obfuscated.ekyc

import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.define.EKYCEvent
import finos.sdk.core.model.response.SDKEkycResult
import finos.sdk.core.model.sdk.config.EKYCConfigSDK
import finos.sdk.liveness.SDKLivenessViewModel
import java.io.File
import org.koin.java.KoinJavaComponent

/**
 * The entry point for the "Liveness" module: uploads the captured selfie of livenessConfig.
 */
internal object LivenessUploader {
    /**
     * Resolved lazily through Koin on first use, so Koin must already provide
     * SDKLivenessViewModel before cancel or start runs.
     */
    private val viewModel: SDKLivenessViewModel by KoinJavaComponent.inject(SDKLivenessViewModel::class.java)

    /**
     * Cancels the ongoing liveness upload.
     */
    fun cancel() {
        viewModel.cancelPendingRequest()
    }

    /**
     * Returns right after the first failed check, so callbackSuccess is never called from here;
     * upload results arrive only through the callbacks passed to uploadFace.
     */
    fun start(
        ekycConfigSDK: EKYCConfigSDK,
        callbackSuccess: (EKYCEvent, SDKEkycResult) -> Unit,
        callbackError: (EKYCErrorEvent, EKYCErrorResult) -> Unit,
    ) {
        // A missing or blank app key and a missing livenessConfig both report SDK_START_ERROR.
        if (ekycConfigSDK.appKey?.appKey.isNullOrBlank()) {
            callbackError(EKYCErrorEvent.SDK_START_ERROR, EKYCErrorResult.SDK_START_ERROR)
            return
        }
        val livenessConfig = ekycConfigSDK.livenessConfig
        if (livenessConfig == null) {
            callbackError(EKYCErrorEvent.SDK_START_ERROR, EKYCErrorResult.SDK_START_ERROR)
            return
        }
        // A null imagePath becomes an empty path rather than failing here, so whether the file
        // exists is left to uploadFace.
        viewModel.uploadFace(livenessConfig, File(livenessConfig.imagePath.orEmpty()), callbackSuccess, callbackError)
    }
}
