/*
 * Builds an NFC audit request and sends it through the view model's service under the resolved
 * transaction id. A success request is built only when the read succeeded and data is present.
 * Otherwise an error request is built from the config and context alone. submit suspends, so it
 * must be called from a coroutine.
 */
package finos.sdk.obfuscated.ekyc

import android.content.Context

import finos.sdk.core.constant.SDKFinOS
import finos.sdk.core.model.response.nfc.NFCData
import finos.sdk.core.model.sdk.config.NfcConfig
import finos.sdk.core.utils.EKLog
import finos.sdk.nfc.SDKNfcViewModel

internal class NfcAuditSubmitter(
    private val successfulRead: Boolean,
    private val nfcData: NFCData?,
    private val viewModel: SDKNfcViewModel,
    private val config: NfcConfig,
    private val context: Context,
) {
    suspend fun submit() {
        // A successful read with null data falls through to the error request, the same as a
        // failed read.
        val auditRequest =
            if (successfulRead && nfcData != null) {
                viewModel.createSuccessAuditRequest(nfcData, config, context)
            } else {
                viewModel.createErrorAuditRequest(config, context)
            }

        EKLog.d("startEkycNFC", "NFC audit request prepared")

        viewModel.sdkEkycService.nfcCheck(
            SDKFinOS.resolveTransactionId(config.transactionId),
            auditRequest,
        )
    }
}
