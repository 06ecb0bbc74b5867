package finos.sdk.obfuscated.ekyc

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that reports a negative outcome (`false`) together with the captured value.
 */
class BooleanInvokeCoroutine(
    private val callback: suspend (Boolean, Any?) -> Unit,
    private val inner: Any?
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Always reports false; the scope is ignored and inner is forwarded unchanged.
        callback(false, inner)
    }
}
