/*
 * Gives a backend answer as exactly one of three cases. The on* extensions let a caller handle
 * each case in a chain such as result.onSuccess { }.onError { }.onException { }. Only one action
 * in that chain ever runs. The extensions are suspend, so an action may call suspending code, and
 * each returns the same result unchanged.
 */
package finos.sdk.core.result

/** Outcome of a backend call. */
sealed class SDKResult<out T> {

    /** A 2xx answer with its decoded body. */
    data class Success<out T>(val data: T) : SDKResult<T>()

    /** A non-2xx answer: the HTTP status and the raw body, if any. */
    data class Error(val statusCode: Int, val rawBody: String?) : SDKResult<Nothing>()

    /** The call did not produce an answer (network, decoding, ...). */
    data class Exception(val throwable: Throwable) : SDKResult<Nothing>() {
        /**
         * Null when the throwable carries no message.
         */
        val message: String? get() = throwable.message
    }
}

/** Runs [action] when this is a [SDKResult.Success]; returns this for chaining. */
suspend fun <T> SDKResult<T>.onSuccess(action: suspend (SDKResult.Success<T>) -> Unit): SDKResult<T> {
    // Skips the action for Error and Exception.
    if (this is SDKResult.Success) action(this)
    return this
}

/** Runs [action] when this is a [SDKResult.Error]; returns this for chaining. */
suspend fun <T> SDKResult<T>.onError(action: suspend (SDKResult.Error) -> Unit): SDKResult<T> {
    // Skips the action for Success and Exception.
    if (this is SDKResult.Error) action(this)
    return this
}

/** Runs [action] when this is a [SDKResult.Exception]; returns this for chaining. */
suspend fun <T> SDKResult<T>.onException(action: suspend (SDKResult.Exception) -> Unit): SDKResult<T> {
    // Skips the action for Success and Error.
    if (this is SDKResult.Exception) action(this)
    return this
}
