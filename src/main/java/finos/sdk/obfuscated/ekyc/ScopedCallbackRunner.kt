/*
 * Calls the stored action directly each time the suspending run is called.
 */
package finos.sdk.obfuscated.ekyc

class ScopedCallbackRunner(
  private val action: () -> Unit,
) {
  suspend fun run() {
    action.invoke()
  }
}
