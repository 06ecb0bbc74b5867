/*
 * Maps the raw body of a failed backend call to an EKYCErrorResult. Each public parse entry point
 * only picks its module's fallback and hands off to parse. parse reads the body as JSON, collects
 * the objects where a code or message may sit, and takes the first one that has either.
 * truncateRaw stands apart from this and only shortens text for display or logging.
 */
package finos.sdk.core.interpreter

import finos.sdk.core.define.EKYCErrorResult
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Reads the error body of a failed call. A body naming a code becomes a result with that code
 * (and its message); otherwise the module's own result is used, with the body's message when it
 * has one. Never throws.
 */
object ErrorResponseParser {

    private const val MAX_RAW_LENGTH = 1000

    /** Face comparison has no result constant of its own. */
    internal val FACE_ERROR = EKYCErrorResult.createCustom("FACE_ERROR", "The face comparison could not be completed")

    fun parseC06ErrorResponse(raw: String?): EKYCErrorResult = parse(raw, EKYCErrorResult.C06_ERROR)

    fun parseFaceErrorResponse(raw: String?): EKYCErrorResult = parse(raw, FACE_ERROR)

    fun parseLivenessErrorResponse(raw: String?): EKYCErrorResult = parse(raw, EKYCErrorResult.LIVENESS_ERROR)

    fun parseOcrErrorResponse(raw: String?): EKYCErrorResult = parse(raw, EKYCErrorResult.OCR_ERROR)

    /** At most 1000 characters of [raw], marked with "…" when cut; null stays null. */
    fun truncateRaw(raw: String?): String? =
        if (raw == null || raw.length <= MAX_RAW_LENGTH) raw else raw.take(MAX_RAW_LENGTH) + "…"

    private fun parse(raw: String?, fallback: EKYCErrorResult): EKYCErrorResult {
        if (raw.isNullOrBlank()) return fallback
        // Malformed JSON and JSON that is not an object, such as an array or a bare string, both
        // end in the fallback.
        val root = try {
            Json.parseToJsonElement(raw) as? JsonObject
        } catch (e: Exception) {
            null
        } ?: return fallback
        // The first object that names a code or a message: the body itself, its "error", the
        // first of its "errors", or the first summary detail of an OCR-style answer.
        val candidates = listOfNotNull(
            root,
            root["error"] as? JsonObject,
            (root["errors"] as? JsonArray)?.firstOrNull() as? JsonObject,
            (((root["result"] as? JsonObject)?.get("summary") as? JsonObject)?.get("details") as? JsonArray)
                ?.firstOrNull() as? JsonObject,
        )
        // Candidates are tried in order, and one with neither a code nor a message is skipped, so
        // a bare root defers to its nested error.
        for (candidate in candidates) {
            val code = candidate.text("code", "errorCode", "error_code")
            val message = candidate.text("message", "msg", "errorMessage", "error_message")
                ?: (candidate["error"] as? JsonPrimitive)?.textOrNull()
            // A code replaces the fallback entirely, and its message falls back to the fallback's
            // message. Example: {"error":{"code":"E1"}} gives a result with code E1 and the
            // module's default message.
            if (code != null) return EKYCErrorResult.createCustom(code, message ?: fallback.message)
            if (message != null) return fallback.withContext(message = message)
        }
        return fallback
    }

    /**
     * Keys are tried in order and the first non-null, non-blank primitive wins, so code outranks
     * errorCode.
     */
    private fun JsonObject.text(vararg keys: String): String? =
        keys.firstNotNullOfOrNull { (this[it] as? JsonPrimitive)?.textOrNull() }

    /**
     * JSON null and blank strings count as absent; numbers and booleans come back as their text.
     */
    private fun JsonPrimitive.textOrNull(): String? =
        takeUnless { it is JsonNull }?.content?.takeIf { it.isNotBlank() }
}
