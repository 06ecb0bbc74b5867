/*
 * Defines the serializable holder of the four result-image records and a JSON codec for it.
 */
package finos.sdk.obfuscated.ekyc

import finos.sdk.core.model.response.SDKTransactionResponse
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The records picked for the four result images; the NFC record carries its face image in
 * customTempData.
 */
@Serializable
internal data class SDKGetImageResponse(
    val ocrFront: SDKTransactionResponse? = null,
    val ocrBack: SDKTransactionResponse? = null,
    val liveImage: SDKTransactionResponse? = null,
    val nfcImage: SDKTransactionResponse? = null,
)

internal object SDKEncryptionUtils {
    /**
     * Unknown keys are ignored on decode and every field defaults to null, so text with extra or
     * missing records still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun toJson(value: SDKGetImageResponse): String = json.encodeToString(SDKGetImageResponse.serializer(), value)

    fun fromJson(value: String): SDKGetImageResponse = json.decodeFromString(SDKGetImageResponse.serializer(), value)
}
