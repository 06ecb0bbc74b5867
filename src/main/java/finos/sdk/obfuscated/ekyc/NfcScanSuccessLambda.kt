/*
 * Wraps the message in an SDKEkycResult, logs, and hands it to the view model's
 * callbackSuccessOnMain with SCAN_NFC_SUCCESS.
 */
package finos.sdk.obfuscated.ekyc

import finos.sdk.core.define.EKYCEvent
import finos.sdk.core.model.response.SDKEkycResult
import finos.sdk.core.utils.EKLog
import finos.sdk.nfc.SDKNfcViewModel

internal class NfcScanSuccessLambda(
    private val message: String,
    private val viewModel: SDKNfcViewModel,
    private val callback: (EKYCEvent, SDKEkycResult) -> Unit
) {
    suspend operator fun invoke() {
        val result = SDKEkycResult(
            message = message
        )
        EKLog.d(viewModel.TAG, "NFC Scan completed, sending success callback")
        viewModel.callbackSuccessOnMain(
            callback,
            EKYCEvent.SCAN_NFC_SUCCESS,
            result
        )
    }
}
