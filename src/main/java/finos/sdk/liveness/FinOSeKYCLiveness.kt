/*
 * Exposes a kept public entry point that hands an eKYC liveness request and its callbacks to
 * LivenessUploader, and lets code in this module cancel it.
 */
package finos.sdk.liveness

import androidx.annotation.Keep
import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.define.EKYCEvent
import finos.sdk.core.model.response.SDKEkycResult
import finos.sdk.core.model.sdk.config.EKYCConfigSDK
import finos.sdk.obfuscated.ekyc.LivenessUploader

@Keep
object FinOSeKYCLiveness {
	internal fun cancelPendingRequest() {
		LivenessUploader.cancel()
	}

	/**
	 * Both callbacks default to no-op lambdas, so the config alone is enough to start.
	 */
	fun startEkyc(
		ekycConfigSDK: EKYCConfigSDK,
		callbackSuccess: (ekycEvent: EKYCEvent, sdkEkycResult: SDKEkycResult) -> Unit = { _, _ -> },
		callbackError: (ekycErrorEvent: EKYCErrorEvent, ekycErrorResult: EKYCErrorResult) -> Unit = { _, _ -> }
	) {
		LivenessUploader.start(ekycConfigSDK, callbackSuccess, callbackError)
	}
}
