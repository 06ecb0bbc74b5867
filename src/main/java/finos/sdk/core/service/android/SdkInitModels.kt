/*
 * JSON models of sdk/init. platform defaults to "android", and language is omitted unless set.
 */
package finos.sdk.core.service.android

import kotlinx.serialization.Serializable

/** Body of sdk/init. */
@Serializable
data class SdkInitRequest(
    val appKey: String,
    val transactionId: String,
    val deviceId: String,
    val platform: String = "android",
    val language: String? = null,
)

/** Answer of sdk/init; [Data.expiresIn] is in seconds. */
@Serializable
data class SdkInitResponse(val data: Data? = null) {
    /**
     * Every field defaults to null, so a missing field decodes as null instead of failing.
     */
    @Serializable
    data class Data(val sessionToken: String? = null, val expiresIn: Long? = null)
}
