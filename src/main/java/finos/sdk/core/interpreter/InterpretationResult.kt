/*
 * Carries what ResponseInterpreter decides: Success with the event and an optional payload, or
 * Failure with an error. Because T is declared out, Failure, typed on Nothing, fits any
 * InterpretationResult<T>.
 */
package finos.sdk.core.interpreter

import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.define.EKYCEvent

/** What a successful backend answer means: an event to report, or an error after all. */
sealed class InterpretationResult<out T> {
    data class Success<out T>(val event: EKYCEvent, val data: T? = null) : InterpretationResult<T>()
    data class Failure(val error: EKYCErrorResult) : InterpretationResult<Nothing>()
}

/** What an accepted OCR answer adds: the id number printed on the front, when this was the front. */
data class OcrInterpretation(val extractedFrontIdNumber: String?)
