/*
 * Passes a failed result to the callback as false plus its raw body, or "HTTP <status>" when the
 * body is null.
 */
package finos.sdk.obfuscated.ekyc

import finos.sdk.core.result.SDKResult

class RawBodyFallbackHandler(
  private val callback: suspend (Boolean, String) -> Unit,
) {
  suspend fun handle(error: SDKResult.Error) {
    val raw = error.rawBody ?: "HTTP ${error.statusCode}"
    callback(false, raw)
  }
}
