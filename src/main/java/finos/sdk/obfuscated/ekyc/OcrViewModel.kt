/*
 * Uploads an ID card image together with its expected side for an OCR check and delivers the
 * outcome through the caller's callbacks. verifyNationalId builds the multipart parts and runs
 * runOcrCheck inside a job tagged JobCheckOcrSync. It routes thrown errors, returned errors and
 * successes along separate paths. ocrSessionId and ocrFrontIdNumber are session state shared with
 * that check. They are cleared on cancel, on a front-side scan and through the reset hook given to
 * runOcrCheck. The companion functions forward a success as an SDKEkycResult and forward an error
 * through the view model.
 */
package finos.sdk.obfuscated.ekyc

import finos.sdk.core.base.SDKBaseViewModel
import finos.sdk.core.constant.SDKFinOS
import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.define.EKYCEvent
import finos.sdk.core.model.response.CheckOcrResponse
import finos.sdk.core.model.response.SDKEkycResult
import finos.sdk.core.model.sdk.config.OcrConfig
import finos.sdk.core.service.android.SDKEkycService
import finos.sdk.core.utils.EKLog
import finos.sdk.core.utils.EkycErrorSink
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * ViewModel quản lý nghiệp vụ OCR (xác thực thẻ CCCD).
 *
 * - Inject [SDKEkycService] để gọi API.
 */
internal class OcrViewModel(
    private val sdkEkycService: SDKEkycService
) : SDKBaseViewModel() {

    /**
     * Guards ocrSessionId and ocrFrontIdNumber.
     */
    internal val lock = Any()

    /**
     * Within this class both fields are only ever cleared, and each time while holding lock.
     */
    internal var ocrSessionId: String? = null
    internal var ocrFrontIdNumber: String? = null

    /**
     * Hủy job OCR đang chạy và xóa trạng thái phiên.
     */
    fun cancelOcr() {
        // Uses the same tag as the job launched in verifyNationalId, so a running check is
        // cancelled before the state is cleared.
        cancelJob("JobCheckOcrSync")
        synchronized(lock) {
            ocrSessionId = null
            ocrFrontIdNumber = null
        }
    }

    /**
     * Kiểm tra ảnh CCCD và forward kết quả về Main thread.
     */
    fun verifyNationalId(
        ocrConfig: OcrConfig,
        callbackSuccess: (EKYCEvent, SDKEkycResult) -> Unit,
        callbackError: (EKYCErrorEvent, EKYCErrorResult) -> Unit
    ) {
        val idImageFile = File(ocrConfig.idImagePath)

        // The file is not read here; okhttp reads it when the body is written, and the part is
        // always labelled image/jpeg.
        val imageRequestBody = idImageFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
        val imagePart = imageRequestBody.let {
            MultipartBody.Part.createFormData(
                name = "image",
                filename = idImageFile.name,
                body = it
            )
        }

        // The expected side is sent as a plain-text part.
        val expectedSideRequestBody = ocrConfig.expectedDocumentSide.toRequestBody("text/plain".toMediaTypeOrNull())
        val transactionId = SDKFinOS.resolveTransactionId(ocrConfig.transactionId)

        // A front-side scan starts a new OCR session and clears the stored session id and front id
        // number. Other sides keep them.
        if (ocrConfig.expectedDocumentSide.equals("front", ignoreCase = true)) {
            synchronized(lock) {
                ocrSessionId = null
                ocrFrontIdNumber = null
            }
        }

        EKLog.d("SDKOcrViewModel", "verifyNationalIdOcr started")
        // Errors returned by runOcrCheck go through this wrapper, tagged with stage OCR and the
        // transaction id, while thrown errors below reach callbackError through reportThrowable.
        val errorCallback = EkycErrorSink.wrap(callbackError, "OCR", transactionId)

        // The tag lets cancelOcr cancel this job; a throwable defaults to OCR_ERROR.
        launchOnViewModelScope(
            jobTagName = "JobCheckOcrSync",
            onError = { t ->
                EkycErrorSink.reportThrowable(
                    throwable = t,
                    defaultEvent = EKYCErrorEvent.OCR_ERROR,
                    defaultResult = EKYCErrorResult.OCR_ERROR,
                    stage = "OCR",
                    transactionId = transactionId,
                    callback = callbackError
                )
            }
        ) {
            // A non-null returned value is an error whose first and second values go to the
            // main-thread error path; successes arrive through onSuccess.
            val ekycError = runOcrCheck(sdkEkycService,
                EkycOperation(
                    reset = { synchronized(lock) {
                            ocrSessionId = null
                            ocrFrontIdNumber = null
                        }
                    },
                    transactionId = transactionId,
                    errorCallback = errorCallback
                ),
                imagePart,
                expectedSideRequestBody, ocrConfig,
                onSuccess = { event, payload ->
                    callbackSuccessOnMain(callbackSuccess, event, payload)
                }
            )
            ekycError?.let { error ->
                callbackErrorOnMain(errorCallback, error.first, error.second)
            }
        }
    }

    companion object {
        /** Hands an accepted OCR answer on, wrapped as ocrResponse. */
        suspend fun forwardSuccess(viewModel: OcrViewModel, callback: OnResultSuccess, event: EKYCEvent, data: Any?) {
            // Null data yields a result with no ocrResponse, while data of any other type makes
            // the cast throw; the callback is invoked directly in the current coroutine.
            callback(event, SDKEkycResult(ocrResponse = data as CheckOcrResponse?))
        }

        /**
         * Unlike forwardSuccess, passes the error through the view model's callbackErrorOnMain
         * instead of invoking the callback directly.
         */
        suspend fun forwardError(viewModel: OcrViewModel, callback: OnResultError, event: EKYCErrorEvent, error: EKYCErrorResult) {
            viewModel.callbackErrorOnMain(callback, event, error)
        }
    }
}
