@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package finos.sdk.obfuscated.ekyc

import finos.sdk.core.define.EKYCEvent
import finos.sdk.core.model.response.SDKEkycResult
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

internal class SyncLambda(
	private val viewModel: EkycTransactionViewModel,
	private val transactionId: String,
	private val action: Function3<EKYCEvent, SDKEkycResult?, String?, Unit>,
	completion: Continuation<Any?>?,
) : SuspendLambda(1, completion), Function1<Continuation<Unit>, Any?> {

	private var label: Int = 0

	override fun invokeSuspend(result: Result<Any?>): Any? {
		val coroutineSuspended = COROUTINE_SUSPENDED
		// State 0 starts the fetch, and state 1 runs after resumption and only rethrows a failure.
		// Any other label means resume came before invoke.
		when (label) {
			0 -> {
				result.throwOnFailure()
				val transactionCheckLambda = TransactionCheckLambda(viewModel, null, action)
				// Set before the call so that a suspended fetch resumes into state 1.
				label = 1
				if (viewModel.fetchLatestTransaction(transactionId, transactionCheckLambda, this) === coroutineSuspended) {
					return coroutineSuspended
				}
			}

			1 -> {
				result.throwOnFailure()
			}

			else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
		}
		return Unit
	}

	@Suppress("UNCHECKED_CAST")
	override fun create(completion: Continuation<*>): Continuation<Unit> {
		return SyncLambda(viewModel, transactionId, action, completion as Continuation<Any?>)
	}

	override fun invoke(completion: Continuation<Unit>): Any? {
		// Each invoke builds a fresh instance with the same captured values and runs it from state
		// 0.
		return (create(completion) as SyncLambda).invokeSuspend(Result.success(Unit))
	}
}
