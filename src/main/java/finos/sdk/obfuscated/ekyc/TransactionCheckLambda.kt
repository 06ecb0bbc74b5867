/*
 * Builds an SDKEkycResult from a transaction-history answer, received as a success flag plus the
 * raw data. Transactions are taken from SDKListTransactionResponse and ordered with successes
 * first. They are then filtered by API code to decode the OCR and face payloads and to take the
 * NFC data as raw text. The action is always called exactly once, with either a result or a
 * failure text.
 */
package finos.sdk.obfuscated.ekyc

import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.define.EKYCEvent
import finos.sdk.core.define.SDKApiCode
import finos.sdk.core.define.SDKResponseKey
import finos.sdk.core.model.response.CheckFaceResponse
import finos.sdk.core.model.response.CheckOcrResponse
import finos.sdk.core.model.response.SDKEkycResult
import finos.sdk.core.model.response.SDKListTransactionResponse
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Turns a history fetch into the result of the latest transaction: the records of each API fill
 * their section of SDKEkycResult, successful records first, with the OCR front and back merged
 * front first. A failed fetch or an empty history gives no result and the failure text.
 */
internal class TransactionCheckLambda(
    private val action: (EKYCEvent, SDKEkycResult?, String?) -> Unit
) : suspend (Boolean, Any?) -> Unit {
    /**
     * Lenient, unknown-key-tolerant decoding lets stored payloads with extra or loosely formatted
     * fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    override suspend fun invoke(success: Boolean, data: Any?) {
        // Data that is not a list response, or lacks any step of this chain, yields an empty list.
        val transactions = (data as? SDKListTransactionResponse)?.result?.details?.transactions?.elements.orEmpty()
        if (!success || transactions.isEmpty()) {
            // This path also reports FETCH_LATEST_TRANSACTION_SUCCESS; failure shows only as a
            // null result plus text, which is the data when it is a String and SDK_NO_DATA's
            // message otherwise.
            action(EKYCEvent.FETCH_LATEST_TRANSACTION_SUCCESS, null, (data as? String) ?: EKYCErrorResult.SDK_NO_DATA.message)
            return
        }
        // Success is judged as for the result images: a plain substring search on the raw data.
        val (succeeded, failed) = transactions.partition { tx ->
            tx.data?.let { it.contains("status\":\"success") || it.contains("sdkStatus\":\"200") } == true
        }
        // partition keeps the original order within each group, so [failed A, ok B, ok C] becomes
        // [B, C, A] and each firstOrNull below prefers B.
        val ordered = succeeded + failed

        val ocrResponses = ordered.filter { it.apiCode == SDKApiCode.OCR_NATIONALID.value }
            .mapNotNull { decode(CheckOcrResponse.serializer(), it.data) }
        val ocrDetails = ocrResponses.flatMap { it.result?.details.orEmpty() }
        // front and back are each the first match across all OCR records, so they may come from
        // different responses.
        val front = ocrDetails.firstOrNull { SDKResponseKey.isFrontDocumentType(it.type.orEmpty()) }
        val back = ocrDetails.firstOrNull { SDKResponseKey.isBackDocumentType(it.type.orEmpty()) }
        // The merged response keeps the first OCR record's other fields and replaces its details
        // with front then back, dropping a missing side.
        val ocrResponse = ocrResponses.firstOrNull()?.let { first ->
            first.copy(result = first.result?.copy(details = listOfNotNull(front, back)))
        }

        // NFC data is the raw string of the first NFC record; the face section decodes only the
        // first FACE_COMPARE record, so an undecodable first record leaves it null even if a later
        // one would decode.
        val result = SDKEkycResult(
            ocrResponse = ocrResponse,
            nfcResponse = ordered.firstOrNull { it.apiCode == SDKApiCode.SDK_NFC.value }?.data,
            checkFaceResponse = ordered.firstOrNull { it.apiCode == SDKApiCode.FACE_COMPARE.value }
                ?.let { decode(CheckFaceResponse.serializer(), it.data) },
        )
        action(EKYCEvent.FETCH_LATEST_TRANSACTION_SUCCESS, result, null)
    }

    /** Null for a missing or undecodable payload. */
    private fun <T> decode(serializer: KSerializer<T>, raw: String?): T? =
        raw?.let { runCatching { json.decodeFromString(serializer, it) }.getOrNull() }
}
