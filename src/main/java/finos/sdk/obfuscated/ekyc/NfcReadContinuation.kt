/*
 * Starts an NFC read on the view model with fixed arguments.
 */
package finos.sdk.obfuscated.ekyc

import finos.sdk.nfc.SDKNfcViewModel

class NfcReadContinuation(private val viewModel: SDKNfcViewModel) {
  suspend fun readCard() =
    viewModel.initServiceReadNfc(0, false, 0L, null)
}
