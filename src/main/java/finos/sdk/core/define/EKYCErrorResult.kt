package finos.sdk.core.define

import androidx.annotation.Keep

/**
 * The cause delivered with an [EKYCErrorEvent]: a [code] and a readable [message], plus the
 * context of the request that failed, when known.
 *
 * Two results are equal when their codes are equal, so a result that went through
 * [withContext] still matches its constant (for example in a `when`).
 */
@Keep
class EKYCErrorResult(
    val code: String,
    val message: String,
    val statusCode: Int? = null,
    val responseBody: String? = null,
    val requestId: String? = null,
) {

    /** A copy with the given context attached; a null argument keeps the current value. */
    fun withContext(
        message: String? = null,
        statusCode: Int? = null,
        responseBody: String? = null,
        requestId: String? = null,
    ): EKYCErrorResult = EKYCErrorResult(
        code = code,
        message = message ?: this.message,
        statusCode = statusCode ?: this.statusCode,
        responseBody = responseBody ?: this.responseBody,
        requestId = requestId ?: this.requestId,
    )

    override fun equals(other: Any?): Boolean = other is EKYCErrorResult && other.code == code

    override fun hashCode(): Int = code.hashCode()

    override fun toString(): String =
        "EKYCErrorResult(code=$code, message=$message, statusCode=$statusCode, requestId=$requestId)"

    companion object {
        @JvmField val SDK_START_ERROR = EKYCErrorResult("SDK_START_ERROR", "The SDK could not be started")
        @JvmField val USER_CANCEL = EKYCErrorResult("USER_CANCEL", "The user cancelled the eKYC flow")
        @JvmField val SDK_CANCELLED = EKYCErrorResult("SDK_CANCELLED", "The operation was cancelled")
        @JvmField val SDK_NETWORK_ERROR = EKYCErrorResult("SDK_NETWORK_ERROR", "Network error, please check the connection")
        @JvmField val SDK_NO_DATA = EKYCErrorResult("SDK_NO_DATA", "No data found")
        @JvmField val ERROR_UNKNOWN = EKYCErrorResult("ERROR_UNKNOWN", "Unknown error")
        @JvmField val FETCH_HISTORY_ERROR = EKYCErrorResult("FETCH_HISTORY_ERROR", "The transaction history could not be fetched")
        @JvmField val OCR_ERROR = EKYCErrorResult("OCR_ERROR", "The ID card could not be read")
        @JvmField val OCR_ID_CARD_EXPIRED = EKYCErrorResult("OCR_ID_CARD_EXPIRED", "The ID card has expired")
        @JvmField val OCR_UNRECOGNIZED_ID_CARD = EKYCErrorResult("OCR_UNRECOGNIZED_ID_CARD", "The ID card was not recognized")
        @JvmField val LIVENESS_ERROR = EKYCErrorResult("LIVENESS_ERROR", "The liveness check could not be completed")
        @JvmField val LIVENESS_FAIL = EKYCErrorResult("LIVENESS_FAIL", "The liveness check failed")
        @JvmField val SCAN_NFC_ERROR = EKYCErrorResult("SCAN_NFC_ERROR", "The chip could not be read")
        @JvmField val NFC_MUTUAL_AUTH_FAILED = EKYCErrorResult("NFC_MUTUAL_AUTH_FAILED", "Chip authentication failed")
        @JvmField val C06_ERROR = EKYCErrorResult("C06_ERROR", "The C06 check failed")
        @JvmField val DEVICE_JAILBROKEN = EKYCErrorResult("DEVICE_JAILBROKEN", "The device is rooted")
        @JvmField val DEVICE_HOOKED = EKYCErrorResult("DEVICE_HOOKED", "A hooking framework was detected")
        @JvmField val DEVICE_DYNAMIC_ANALYSIS = EKYCErrorResult("DEVICE_DYNAMIC_ANALYSIS", "Dynamic analysis was detected")
        @JvmField val SDK_TAMPERED = EKYCErrorResult("SDK_TAMPERED", "The app or SDK has been tampered with")
        @JvmField val DEVICE_VIRTUAL_CAMERA = EKYCErrorResult("DEVICE_VIRTUAL_CAMERA", "A virtual camera was detected")
        @JvmField val RISK_SUSPECTED_VIRTUAL_FEED = EKYCErrorResult("RISK_SUSPECTED_VIRTUAL_FEED", "The camera feed looks injected")

        /** A result with a code of its own, not one of the constants above. */
        @JvmStatic
        fun createCustom(code: String, message: String): EKYCErrorResult = EKYCErrorResult(code, message)
    }
}
