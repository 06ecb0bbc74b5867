package finos.sdk.core.utils

import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

/**
 * One place where module errors are logged, tagged with their stage and transaction id, before
 * they reach the host's callback.
 */
object EkycErrorSink {
    private const val TAG = "EkycErrorSink"

    /** Logs the error and, when [callback] is given, delivers it. */
    fun report(
        errorEvent: EKYCErrorEvent,
        errorResult: EKYCErrorResult,
        stage: String,
        transactionId: String? = null,
        throwable: Throwable? = null,
        callback: ((EKYCErrorEvent, EKYCErrorResult) -> Unit)? = null
    ) {
        EKLog.e(
            TAG,
            "[$stage] tx=$transactionId $errorEvent ${errorResult.code}: ${errorResult.message}",
            throwable
        )
        callback?.invoke(errorEvent, errorResult)
    }

    /**
     * Maps [throwable] to an error and reports it through [callback]: network failures become
     * SDK_NETWORK_ERROR, anything else [defaultResult]; the event is [defaultEvent]. A
     * cancellation is only logged, since jobs are cancelled on purpose.
     */
    fun reportThrowable(
        throwable: Throwable,
        defaultEvent: EKYCErrorEvent,
        defaultResult: EKYCErrorResult,
        stage: String,
        transactionId: String?,
        callback: (EKYCErrorEvent, EKYCErrorResult) -> Unit
    ) {
        if (throwable is CancellationException) {
            EKLog.d(TAG, "[$stage] tx=$transactionId cancelled")
            return
        }
        val result = if (throwable is IOException) EKYCErrorResult.SDK_NETWORK_ERROR else defaultResult
        report(defaultEvent, result, stage, transactionId, throwable, callback)
    }

    /** A callback that logs each error with [module] and [transactionId], then forwards it unchanged. */
    fun wrap(
        callback: (EKYCErrorEvent, EKYCErrorResult) -> Unit,
        module: String,
        transactionId: String?
    ): (EKYCErrorEvent, EKYCErrorResult) -> Unit = { event, result ->
        EKLog.w(TAG, "[$module] tx=$transactionId $event ${result.code}: ${result.message}")
        callback(event, result)
    }
}
