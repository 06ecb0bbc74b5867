/*
 * Lets a plain function stand in wherever an EkycErrorCallback is expected; onError forwards the
 * event and cause to it unchanged.
 */
package finos.sdk.obfuscated.ekyc

import finos.sdk.core.callback.EkycErrorCallback
import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult

internal class EkycErrorCallbackAdapter(
  private val callback: (EKYCErrorEvent, EKYCErrorResult) -> Unit,
) : EkycErrorCallback {
  override fun onError(event: EKYCErrorEvent, errorCause: EKYCErrorResult) {
    callback(event, errorCause)
  }
}
