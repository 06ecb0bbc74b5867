package finos.sdk.obfuscated.ekyc

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class StateMachineContinuation(
    private val owner: TransactionService,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var block: Function3<*, *, *, *>? = null

    @JvmField
    var result: Any? = null

    @JvmField
    var labelBits: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // getOrThrow rethrows a failed result, so fetchTransactionDetail is resumed only on
        // success.
        this.result = result.getOrThrow()
        // Sets the sign bit and keeps the other bits before handing this continuation back.
        this.labelBits = this.labelBits or Integer.MIN_VALUE
		return owner.fetchTransactionDetail(null, null, this)
    }
}
