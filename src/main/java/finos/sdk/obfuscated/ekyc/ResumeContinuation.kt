@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package finos.sdk.obfuscated.ekyc

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class ResumeContinuation(
	private val viewModel: EkycTransactionViewModel,
	completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {

	private var block: Function3<*, *, *, *>? = null
	private var result: Result<Any?> = Result.success(null)
	private var label: Int = 0

	/**
	 * Stores the resumed result, sets label's sign bit and re-enters fetchLatestTransaction with
	 * null arguments and this continuation.
	 */
	override fun invokeSuspend(result: Result<Any?>): Any? {
		this.result = result
		label = label or Int.MIN_VALUE
		return viewModel.fetchLatestTransaction(null, null, this)
	}
}
