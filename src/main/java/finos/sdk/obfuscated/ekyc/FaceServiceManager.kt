package finos.sdk.obfuscated.ekyc

import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.define.EKYCEvent
import finos.sdk.core.model.response.SDKEkycResult
import finos.sdk.core.model.sdk.config.EKYCConfigSDK
import org.koin.java.KoinJavaComponent

/**
 * The entry point for the "Face Service Check" module.
 */
object FaceServiceManager {
	/**
	 * Resolved lazily through Koin on first use, so Koin must already provide
	 * EkycServiceProvider before cancel or start runs.
	 */
	private val viewModel: EkycServiceProvider by KoinJavaComponent.inject(EkycServiceProvider::class.java)

	/**
	 * Cancels the ongoing face-service check job.
	 */
	fun cancel() {
		viewModel.cancelJob("JobCheckFaceServiceSync")
	}

	/**
	 * Starts the "Face Service" check.
	 *
	 * @param ekycConfigSDK The SDK configuration (requires AppKey and FaceServiceConfig).
	 * @param callbackSuccess Callback for a successful result.
	 * @param callbackError Callback for any error that occurs.
	 */
	fun start(
		ekycConfigSDK: EKYCConfigSDK,
		callbackSuccess: (EKYCEvent, SDKEkycResult) -> Unit = { _, _ -> },
		callbackError: (EKYCErrorEvent, EKYCErrorResult) -> Unit = { _, _ -> },
	) {
		// A missing or blank app key and a missing faceServiceConfig both report SDK_START_ERROR
		// and return without calling compareFaces; callbackSuccess is never called from here.
		val key = ekycConfigSDK.appKey?.appKey
		if (key.isNullOrBlank()) {
			callbackError(EKYCErrorEvent.SDK_START_ERROR, EKYCErrorResult.SDK_START_ERROR)
			return
		}

		if (ekycConfigSDK.faceServiceConfig == null) {
			callbackError(EKYCErrorEvent.SDK_START_ERROR, EKYCErrorResult.SDK_START_ERROR)
			return
		}

		val faceConfig = ekycConfigSDK.faceServiceConfig ?: return
		
		viewModel.compareFaces(
			faceConfig,
			callbackSuccess,
			callbackError
		)
	}
}
