package finos.sdk.obfuscated.ekyc

import finos.sdk.core.base.SDKBaseViewModel
import finos.sdk.core.constant.SDKFinOS
import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.define.EKYCEvent
import finos.sdk.core.model.response.SDKEkycResult
import finos.sdk.core.model.sdk.config.C06Config
import finos.sdk.core.service.android.SDKEkycService
import finos.sdk.core.utils.EkycErrorSink

/**
 * This is a view model for the "C06" check.
 */
internal class C06ViewModel(
	private val sdkEkycService: SDKEkycService,
) : SDKBaseViewModel() {

	// Reports a failure of the C06 job as C06_ERROR through EkycErrorSink.
	private fun reportC06Error(
		programmeNumber: String,
		callbackError: (EKYCErrorEvent, EKYCErrorResult) -> Unit,
		throwable: Throwable,
	) {
		EkycErrorSink.reportThrowable(
			t = throwable,
			errorEvent = EKYCErrorEvent.C06_ERROR,
			errorResult = EKYCErrorResult.C06_ERROR,
			module = "C06",
			programmeNumber = programmeNumber,
			callbackError = callbackError,
		)
	}

	fun start(
		c06Config: C06Config,
		callbackSuccess: (EKYCEvent, SDKEkycResult?) -> Unit,
		callbackError: (EKYCErrorEvent, EKYCErrorResult) -> Unit,
	) {
		// Resolved once so the wrapper tags, the onError report and the coroutine all use the same
		// transaction id.
		val resolvedProgrammeNumber = SDKFinOS.resolveTransactionId(c06Config.transactionId)
		// Tag errors with module "C06" and the resolved transaction id.
		val wrappedCallbackError = EkycErrorSink.wrap(callbackError, module = "C06", transactionId = resolvedProgrammeNumber)
		// onError reports through the raw callbackError, which reportC06Error tags itself as
		// C06_ERROR. The coroutine receives wrappedCallbackError instead, and the trailing null is
		// its completion.
		launchOnViewModelScope(
			"JobCheckC06Sync",
			onError = { throwable -> reportC06Error(resolvedProgrammeNumber, callbackError, throwable) },
			block = RunC06CheckCoroutine(c06Config, this, resolvedProgrammeNumber, callbackSuccess, wrappedCallbackError, null),
		)
	}

}
