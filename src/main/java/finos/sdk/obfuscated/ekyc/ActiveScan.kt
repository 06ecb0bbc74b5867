package finos.sdk.obfuscated.ekyc

/**
 * Ties a scan token to its error callback; chipReadFinished starts false.
 */
internal data class ActiveScan(
    val token: Long,
    val callbackError: (Int, String) -> Unit,
    var chipReadFinished: Boolean = false,
)
