/*
 * Public OCR entry point, held by the Keep annotation against removal by code shrinking, that
 * forwards starting and cancelling to EKYCSdkStarter.
 */
package finos.sdk.ocr

import androidx.annotation.Keep
import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.define.EKYCEvent
import finos.sdk.core.model.response.SDKEkycResult
import finos.sdk.core.model.sdk.config.EKYCConfigSDK
import finos.sdk.obfuscated.ekyc.EKYCSdkStarter

@Keep
object FinOSeKYCOcr {
	/**
	 * Cancels the running OCR check and forgets the front side of the session.
	 */
	internal fun cancelAndClearSession() {
		// Delegates entirely to shutdown, which decides what is cancelled and cleared.
		EKYCSdkStarter.shutdown()
	}

	/**
	 * Reads one side of the ID card given by ekycConfigSDK.ocrConfig.
	 */
	fun startEkyc(
		ekycConfigSDK: EKYCConfigSDK,
		callbackSuccess: (ekycEvent: EKYCEvent, sdkEkycResult: SDKEkycResult?) -> Unit = { _, _ -> },
		callbackError: (ekycErrorEvent: EKYCErrorEvent, ekycErrorResult: EKYCErrorResult) -> Unit = { _, _ -> }
	) {
		// The default callbacks do nothing, so a caller that omits them receives no results.
		EKYCSdkStarter.start(ekycConfigSDK, callbackSuccess, callbackError)
	}
}
