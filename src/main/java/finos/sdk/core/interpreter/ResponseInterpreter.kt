/*
 * Checks successful OCR, C06 and face answers and returns an InterpretationResult. interpretOcr
 * runs a fixed chain of gates: first the summary verdict, then the first document's type against
 * the wanted side, then expiry against the caller's date. For a back side it finally compares the
 * id number with the front's from the same session. A front that passes hands its id number back
 * so the caller can supply it when the back is checked. interpretC06 and interpretFace are single
 * checks.
 */
package finos.sdk.core.interpreter

import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.define.EKYCEvent
import finos.sdk.core.define.SDKResponseKey
import finos.sdk.core.model.response.CheckC06Response
import finos.sdk.core.model.response.CheckFaceResponse
import finos.sdk.core.model.response.CheckOcrResponse

/**
 * Turns successful backend answers into the event to report, or into the error they still mean
 * (a rejected card, a wrong side, an expired card, a failed C06 check).
 */
object ResponseInterpreter {

    /** Summary actions that accept the card; a missing action accepts too. */
    private val ACCEPTING_ACTIONS = setOf("accept", "accepted", "approve", "approved", "pass", "success")

    private val OCR_WRONG_SIDE_FRONT =
        EKYCErrorResult.createCustom("OCR_WRONG_SIDE", "Please capture the front side of the ID card")
    private val OCR_WRONG_SIDE_BACK =
        EKYCErrorResult.createCustom("OCR_WRONG_SIDE", "Please capture the back side of the ID card")
    private val OCR_ID_MISMATCH =
        EKYCErrorResult.createCustom("OCR_ID_MISMATCH", "The back side does not belong to the same ID card as the front")

    /**
     * Checks one OCR answer for [expectedSide] ("front" / "back") on the date given by [year],
     * [month] (1-12) and [day]. [cachedFrontIdNumber] is the front's id number of the same
     * session, which a back side must match.
     */
    fun interpretOcr(
        response: CheckOcrResponse,
        expectedSide: String,
        cachedFrontIdNumber: String?,
        year: Int,
        month: Int,
        day: Int,
    ): InterpretationResult<OcrInterpretation> {
        val result = response.result
        val action = result?.summary?.action?.trim()?.lowercase()
        // Only a present, non-empty action outside the accepting set rejects. Case and surrounding
        // spaces are ignored, so " Reject " rejects and "PASS" accepts.
        if (action != null && action.isNotEmpty() && action !in ACCEPTING_ACTIONS) {
            // The first summary detail with a code or a message gives the reason; a blank or
            // missing code falls back to the generic unrecognised-card error.
            val reason = result.summary?.details?.firstOrNull { it.code != null || it.message != null }
            val code = reason?.code?.takeIf { it.isNotBlank() }
            return InterpretationResult.Failure(
                if (code != null) {
                    EKYCErrorResult.createCustom(code, reason.message ?: EKYCErrorResult.OCR_UNRECOGNIZED_ID_CARD.message)
                } else {
                    EKYCErrorResult.OCR_UNRECOGNIZED_ID_CARD
                }
            )
        }
        // Only the first recognised document is examined; no details at all means the card was not
        // recognised.
        val detail = result?.details?.firstOrNull()
            ?: return InterpretationResult.Failure(EKYCErrorResult.OCR_UNRECOGNIZED_ID_CARD)
        val type = detail.type.orEmpty()
        val isFront = SDKResponseKey.isFrontDocumentType(type)
        val isBack = SDKResponseKey.isBackDocumentType(type)
        if (!isFront && !isBack) return InterpretationResult.Failure(EKYCErrorResult.OCR_UNRECOGNIZED_ID_CARD)
        // Any expectedSide other than "back", in any case, is treated as the front.
        val wantsBack = expectedSide.equals("back", ignoreCase = true)
        if (wantsBack && !isBack) return InterpretationResult.Failure(OCR_WRONG_SIDE_BACK)
        if (!wantsBack && !isFront) return InterpretationResult.Failure(OCR_WRONG_SIDE_FRONT)

        val fields = detail.fieldsExtracted
        // A value that is not a dd/MM/yyyy date (e.g. "Không thời hạn", no expiry) never expires.
        val expiry = parseDate(fields?.doe?.value) ?: parseDate(fields?.mrzString?.dateOfExpiry)
        // The card counts as expired only when its date is before the given day, so on the expiry
        // day itself it still passes. A parsable printed date wins over the MRZ one.
        if (expiry != null && compareDates(expiry, Triple(year, month, day)) < 0) {
            return InterpretationResult.Failure(EKYCErrorResult.OCR_ID_CARD_EXPIRED)
        }
        if (isBack) {
            // Ids are compared as digits only, with the MRZ id taken first. If either side's id is
            // missing, the check is skipped and the back passes.
            val backId = digits(fields?.mrzString?.idNumber) ?: digits(fields?.idNumber?.value)
            val frontId = digits(cachedFrontIdNumber)
            if (backId != null && frontId != null && backId != frontId) {
                return InterpretationResult.Failure(OCR_ID_MISMATCH)
            }
            return InterpretationResult.Success(EKYCEvent.OCR_SUCCESS, OcrInterpretation(null))
        }
        // A blank extracted id is reported as null, so the caller has nothing to keep for the
        // back.
        return InterpretationResult.Success(
            EKYCEvent.OCR_SUCCESS,
            OcrInterpretation(fields?.idNumber?.value?.trim()?.takeIf { it.isNotEmpty() }),
        )
    }

    /** A C06 answer passes when its status is "success" and it does not say unverified. */
    fun interpretC06(response: CheckC06Response): InterpretationResult<CheckC06Response> {
        // A missing result or a null verified counts as verified; only an explicit false fails.
        val success = response.status.equals("success", ignoreCase = true) && response.result?.verified != false
        if (success) return InterpretationResult.Success(EKYCEvent.C06_SUCCESS, response)
        // Codes "00" and blank are ignored, so the generic C06 error is used, carrying the
        // answer's message.
        val code = response.code?.takeIf { it.isNotBlank() && it != "00" }
        return InterpretationResult.Failure(
            if (code != null) {
                EKYCErrorResult.createCustom(code, response.message ?: EKYCErrorResult.C06_ERROR.message)
            } else {
                EKYCErrorResult.C06_ERROR.withContext(message = response.message)
            }
        )
    }

    /**
     * A face answer with a result is reported as it is, match or not (the UI shows the verdict);
     * one without a result is an error.
     */
    fun interpretFace(response: CheckFaceResponse): InterpretationResult<CheckFaceResponse> =
        if (response.result != null) {
            InterpretationResult.Success(EKYCEvent.FACE_SUCCESS, response)
        } else {
            InterpretationResult.Failure(
                ErrorResponseParser.FACE_ERROR.withContext(message = "The face comparison returned no result")
            )
        }

    /** dd/MM/yyyy (also with "-" or ".") as (year, month, day), or null. */
    private fun parseDate(value: String?): Triple<Int, Int, Int>? {
        // Any of '/', '-' or '.' splits, so mixed separators such as 01/02-2030 also parse.
        val parts = value?.trim()?.split('/', '-', '.') ?: return null
        if (parts.size != 3) return null
        val day = parts[0].toIntOrNull() ?: return null
        val month = parts[1].toIntOrNull() ?: return null
        val year = parts[2].toIntOrNull() ?: return null
        // Only rough ranges are checked, so 31/02/2030 still passes. Example: "05.11.2031" gives
        // (2031, 11, 5).
        if (year < 1000 || month !in 1..12 || day !in 1..31) return null
        return Triple(year, month, day)
    }

    /**
     * Compares by year, then month, then day.
     */
    private fun compareDates(a: Triple<Int, Int, Int>, b: Triple<Int, Int, Int>): Int =
        compareValuesBy(a, b, { it.first }, { it.second }, { it.third })

    /**
     * Non-digits are dropped, so "001 234" becomes "001234"; a value with no digits gives null.
     */
    private fun digits(value: String?): String? = value?.filter { it.isDigit() }?.takeIf { it.isNotEmpty() }
}
