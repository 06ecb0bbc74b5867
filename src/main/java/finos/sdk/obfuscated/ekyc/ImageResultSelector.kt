/*
 * Picks, from a transaction-history response, the first usable OCR front, OCR back, liveness and
 * NFC transactions, then hands them to the callback as one JSON-encoded SDKGetImageResponse. Only
 * the success path with a non-empty SDKListTransactionResponse produces a result, and any slot
 * with no match stays null. The other three paths report false: a failed request passes data
 * through if it is a String, data of another type gives an empty message, and an empty list gives
 * the SDK_NO_DATA message. Every outcome reaches the callback on Dispatchers.Main.
 */
package finos.sdk.obfuscated.ekyc

import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.define.SDKApiCode
import finos.sdk.core.model.response.SDKListTransactionResponse
import finos.sdk.core.model.response.SDKTransactionResponse
import finos.sdk.core.utils.EKLog
import finos.sdk.core.utils.isNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun EkycTransactionViewModel.selectImageResults(
    success: Boolean,
    data: Any?,
    callback: suspend (Boolean, String?) -> Unit,
) {
    if (success) {
        if (data is SDKListTransactionResponse) {
            EKLog.d("getEkycImageResult", "transaction history received")
            val transactions = data.result?.details?.transactions?.elements.orEmpty()
            if (transactions.isNotEmpty()) {
                var ocrFront: SDKTransactionResponse? = null
                var ocrBack: SDKTransactionResponse? = null
                var liveImage: SDKTransactionResponse? = null
                var nfcImage: SDKTransactionResponse? = null
                for (transaction in transactions) {
                    val responseData = transaction.data ?: continue
                    // Success is judged by substring search on the raw JSON text, so a transaction
                    // is kept only if it contains "status":"success" or "sdkStatus":"200" exactly
                    // as written, without spaces.
                    if (!responseData.contains("status\":\"success") && !responseData.contains("sdkStatus\":\"200")) continue

                    when (transaction.apiCode) {
                        SDKApiCode.OCR_NATIONALID.value -> {
                            // The first matching transaction wins each slot. One OCR transaction
                            // whose text holds both a front and a back marker fills both slots.
                            if (ocrFront == null && (transaction.data?.contains("cccd_chip_front") == true || transaction.data?.contains("cc24_front") == true)) {
                                ocrFront = transaction
                            }
                            if (ocrBack == null && (transaction.data?.contains("cccd_chip_back") == true || transaction.data?.contains("cc24_back") == true)) {
                                ocrBack = transaction
                            }
                        }
                        SDKApiCode.LIVENESS_CHECK_SERVER.value -> {
                            if (liveImage == null) liveImage = transaction
                        }
                        SDKApiCode.FACE_COMPARE.value -> {
                            if (isNull(liveImage?.imagePath2)) liveImage = transaction
                        }
                        SDKApiCode.SDK_NFC.value -> {
                            if (nfcImage == null) {
                                // If the JSON cannot be parsed, imageFace becomes an empty string,
                                // and the transaction is still taken as the NFC pick.
                                val imageFace = try {
                                    JSONObject(transaction.data ?: continue).optString("imageFace")
                                } catch (error: Throwable) {
                                    ""
                                }
                                transaction.customTempData = imageFace
                                nfcImage = transaction
                            }
                        }
                    }

                    // Stops scanning once all four slots are filled. Otherwise the whole list is
                    // walked.
                    if (ocrFront != null && ocrBack != null && liveImage != null && nfcImage != null) {
                        break
                    }
                }
                EKLog.d("getEkycImageResult", "image result selection completed")
                withContext(Dispatchers.Main) {
                    callback(true, SDKEncryptionUtils.toJson(SDKGetImageResponse(ocrFront, ocrBack, liveImage, nfcImage)))
                }
            } else {
                withContext(Dispatchers.Main) { callback(false, EKYCErrorResult.SDK_NO_DATA.message) }
            }
        } else {
            withContext(Dispatchers.Main) { callback(false, "") }
        }
    } else {
        withContext(Dispatchers.Main) { callback(false, data as? String) }
    }
}
