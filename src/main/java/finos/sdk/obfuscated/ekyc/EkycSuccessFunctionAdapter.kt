package finos.sdk.obfuscated.ekyc

import finos.sdk.core.callback.EkycSuccessCallback
import finos.sdk.core.define.EKYCEvent
import finos.sdk.core.model.response.SDKEkycResult

import kotlin.jvm.internal.FunctionAdapter

/**
 * Adapter that wraps a Kotlin function type (EKYCEvent, SDKEkycResult?) -> Unit
 * to implement EkycSuccessCallback. Two adapters are equal when they wrap the same function.
 */
class EkycSuccessFunctionAdapter(
    private val function: (EKYCEvent, SDKEkycResult?) -> Unit
) : EkycSuccessCallback, FunctionAdapter {
    override fun onSuccess(event: EKYCEvent, result: SDKEkycResult?) {
        function(event, result)
    }

    override fun getFunctionDelegate(): Function<*> = function

    /**
     * Equality compares the wrapped function delegates, so two adapters around the same lambda are
     * equal; any other callback is never equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other is EkycSuccessCallback) {
            if (other is FunctionAdapter) {
                return getFunctionDelegate() == other.getFunctionDelegate()
            }
            return false
        }
        return false
    }

    /**
     * Hashes the wrapped function so the hash stays consistent with equals.
     */
    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
