package finos.sdk.obfuscated.ekyc

import finos.sdk.core.base.SDKBaseViewModel
import finos.sdk.core.constant.SDKFinOS
import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.define.EKYCEvent
import finos.sdk.core.model.response.CheckC06Response
import finos.sdk.core.model.response.SDKEkycResult
import finos.sdk.core.model.sdk.config.C06Config
import finos.sdk.core.service.android.SDKEkycService
import finos.sdk.core.utils.EkycErrorSink
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * This is a view model for the "C06" check.
 */
internal class C06ViewModel(
	internal val sdkEkycService: SDKEkycService,
) : SDKBaseViewModel() {

	// Reports a failure of the C06 job as C06_ERROR through EkycErrorSink.
	private fun reportC06Error(
		transactionId: String,
		callbackError: (EKYCErrorEvent, EKYCErrorResult) -> Unit,
		throwable: Throwable,
	) {
		EkycErrorSink.reportThrowable(
			throwable = throwable,
			defaultEvent = EKYCErrorEvent.C06_ERROR,
			defaultResult = EKYCErrorResult.C06_ERROR,
			stage = "C06",
			transactionId = transactionId,
			callback = callbackError,
		)
	}

	fun start(
		c06Config: C06Config,
		callbackSuccess: (EKYCEvent, SDKEkycResult?) -> Unit,
		callbackError: (EKYCErrorEvent, EKYCErrorResult) -> Unit,
	) {
		// Resolved once so the wrapper tags, the onError report and the coroutine all use the same
		// transaction id.
		val resolvedTransactionId = SDKFinOS.resolveTransactionId(c06Config.transactionId)
		// Tag errors with module "C06" and the resolved transaction id.
		val wrappedCallbackError = EkycErrorSink.wrap(callbackError, module = "C06", transactionId = resolvedTransactionId)
		// onError reports through the raw callbackError, which reportC06Error tags itself as
		// C06_ERROR. The coroutine receives wrappedCallbackError instead.
		launchOnViewModelScope(
			"JobCheckC06Sync",
			onError = { throwable -> reportC06Error(resolvedTransactionId, callbackError, throwable) },
			block = RunC06CheckCoroutine(c06Config, this, resolvedTransactionId, callbackSuccess, wrappedCallbackError),
		)
	}

	companion object {
		/** Delivers a successful C06 answer on the main thread, wrapped as checkC06Response. */
		suspend fun notifySuccess(viewModel: C06ViewModel, callback: OnResultSuccess, event: EKYCEvent, data: Any?) {
			withContext(Dispatchers.Main.immediate) {
				callback(event, SDKEkycResult(checkC06Response = data as CheckC06Response?))
			}
		}

		suspend fun notifyError(viewModel: C06ViewModel, callback: OnResultError, event: EKYCErrorEvent, error: EKYCErrorResult) {
			viewModel.notifyError(callback, event, error)
		}
	}
}
