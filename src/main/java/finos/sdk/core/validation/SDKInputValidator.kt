package finos.sdk.core.validation

import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult

/** Checks of the values a host passes to the SDK entry points. */
object SDKInputValidator {

    private val LANGUAGE_TAG = Regex("^[A-Za-z]{2,3}([-_][A-Za-z0-9]+)*$")

    /** A blank app key is rejected. */
    fun apiKey(key: String): ValidationResult =
        if (key.isBlank()) {
            ValidationResult.Error(
                EKYCErrorEvent.SDK_START_ERROR,
                EKYCErrorResult.SDK_START_ERROR.withContext(message = "The app key must not be blank")
            )
        } else {
            ValidationResult.Valid
        }

    /** The language must be a language tag such as "vi", "en" or "en-US". */
    fun language(lang: String): ValidationResult =
        if (!LANGUAGE_TAG.matches(lang)) {
            ValidationResult.Error(
                EKYCErrorEvent.SDK_START_ERROR,
                EKYCErrorResult.SDK_START_ERROR.withContext(message = "Invalid language: \"$lang\"")
            )
        } else {
            ValidationResult.Valid
        }

    /** The first error among [results], else valid. */
    fun all(vararg results: ValidationResult): ValidationResult =
        results.firstOrNull { it is ValidationResult.Error } ?: ValidationResult.Valid
}
