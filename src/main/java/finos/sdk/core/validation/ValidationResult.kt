package finos.sdk.core.validation

import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult

/** Result of an input check. */
sealed class ValidationResult {
    object Valid : ValidationResult()

    data class Error(val event: EKYCErrorEvent, val result: EKYCErrorResult) : ValidationResult()
}
