/*
 * Runs the liveness step for a captured selfie. uploadFace launches a tagged coroutine job that
 * either skips the REST liveness check or calls livenessActiveCheck, then passes an SDKEkycResult
 * to the success callback. livenessActiveCheck posts the selfie as a multipart form with a fixed
 * "pass" text part and reads the verdict into a boolean reference. isUploading and isError track
 * the job, and cancelPendingRequest stops the job by its tag and resets both flags.
 */
package finos.sdk.liveness

import finos.sdk.core.base.SDKBaseViewModel
import finos.sdk.core.constant.SDKFinOS
import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.define.EKYCEvent
import finos.sdk.core.model.response.CheckLivenessResponse
import finos.sdk.core.model.response.CommonField
import finos.sdk.core.model.response.SDKEkycResult
import finos.sdk.core.model.sdk.config.LivenessConfig
import finos.sdk.core.result.onError
import finos.sdk.core.result.onException
import finos.sdk.core.result.onSuccess
import finos.sdk.core.service.android.SDKEkycService
import finos.sdk.core.utils.EKLog
import finos.sdk.core.utils.EkycErrorSink
import finos.sdk.obfuscated.ekyc.LivenessPassCheck
import java.io.File
import kotlin.jvm.internal.Ref
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class SDKLivenessViewModel(
	val sdkEkycService: SDKEkycService
) : SDKBaseViewModel() {

	/**
	 * Set true only by the job's error handler, and cleared when the job finishes or is cancelled.
	 */
	var isError = false
	var isUploading = false

	/**
	 * The result stays false unless the call succeeds and LivenessPassCheck sets the reference.
	 * Errors and exceptions are only logged, so a failed call reads as a failed check rather than
	 * a thrown error.
	 */
	suspend fun livenessActiveCheck(
		transactionId: String,
		selfieFile: File
	): Boolean {
		val requestId = SDKFinOS.getOrCreateRequestId()
		val reqPass: RequestBody = "pass".toRequestBody("text/plain".toMediaTypeOrNull())
		val reqFile: RequestBody = selfieFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
		// The body streams from the file, so the selfie must still exist when the request is sent.
		val body: MultipartBody.Part = MultipartBody.Part.createFormData("selfie", selfieFile.name, reqFile)

		EKLog.d("SDKLivenessViewModel", "livenessActiveCheck started")
		val passLiveness = Ref.BooleanRef()
		val result = sdkEkycService.livenessActiveCheck(
			transactionTraceId = transactionId,
			requestId = requestId,
			pass = reqPass,
			selfie = body
		)

		result.onSuccess { LivenessPassCheck(passLiveness).check(it) }
			.onError { EKLog.d("SDKLivenessViewModel", "livenessActiveCheck failed") }
			.onException { EKLog.d("SDKLivenessViewModel", "livenessActiveCheck exception") }

		return passLiveness.element
	}

	fun cancelPendingRequest() {
		// The tag must match uploadFace's jobTagName, or the running upload is not stopped.
		cancelJob("JobSubmitLivenessSync")
		isUploading = false
		isError = false
	}

	fun uploadFace(
		livenessConfig: LivenessConfig,
		fileImage: File,
		callbackSuccess: (EKYCEvent, SDKEkycResult) -> Unit,
		callbackError: (EKYCErrorEvent, EKYCErrorResult) -> Unit
	) {
		val transactionTraceId = SDKFinOS.resolveTransactionId(livenessConfig.transactionId)
		val safeCallbackError = EkycErrorSink.wrap(callbackError, "LIVENESS", transactionTraceId)
		isUploading = true
		// Thrown failures go to callbackError through EkycErrorSink with LIVENESS_ERROR defaults.
		// A completed job always reports isSuccess true. For example, a failed check yields
		// isActivePass false and a verdict of "no", while a skipped check yields true and no
		// verdict.
		launchOnViewModelScope(
			jobTagName = "JobSubmitLivenessSync",
			onError = { throwable ->
				isUploading = false
				isError = true
				EkycErrorSink.reportThrowable(
					throwable = throwable,
					defaultEvent = EKYCErrorEvent.LIVENESS_ERROR,
					defaultResult = EKYCErrorResult.LIVENESS_ERROR,
					stage = "LIVENESS",
					transactionId = transactionTraceId,
					callback = callbackError
				)
			},
			block = {
				var activePass = false

				// The REST liveness check is skipped when the config asks for it.
				val skipActive = livenessConfig.isSkipLivenessRestCheck || livenessConfig.hardLivenessBypass()

				activePass = if (skipActive) true else livenessActiveCheck(
					transactionId = transactionTraceId,
					selfieFile = fileImage
				)
				EKLog.d(
					"SDKLivenessViewModel",
					"livenessActiveCheck skipped=$skipActive transactionId=$transactionTraceId"
				)

				isUploading = false
				isError = false

				val result = SDKEkycResult(
					isSuccess = true,
					isActivePass = activePass,
					livenessFile = fileImage.absolutePath,
					// The verdict where the result screens and the host read it; none when skipped.
					checkLivenessResponse = if (skipActive) null else CheckLivenessResponse(
						CheckLivenessResponse.Result(CheckLivenessResponse.Details(CommonField(if (activePass) "yes" else "no")))
					)
				)
				callbackSuccess.invoke(EKYCEvent.LIVENESS_EVENT, result)
			}
		)
	}

}
