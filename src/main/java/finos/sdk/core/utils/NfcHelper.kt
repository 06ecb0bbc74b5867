package finos.sdk.core.utils

import finos.sdk.core.model.response.CheckOcrResponse
import finos.sdk.core.model.sdk.config.NfcConfig

/** Chip access settings from the OCR result. */
object NfcHelper {

    /**
     * The chip access key from the back-side MRZ: the 9-digit document number (the last 9
     * digits of the ID number) and the birth and expiry dates as yyMMdd. Null when any of them
     * is missing.
     */
    fun createNfcConfig(
        mrz: CheckOcrResponse.OcrCheckResult.Detail.FieldsExtracted.Mrz,
        transactionId: String
    ): NfcConfig? {
        val documentNumber = mrz.idNumber?.filter { it.isDigit() }?.takeLast(9).orEmpty()
        val birthDate = toMrzDate(mrz.dateOfBirth)
        val expireDate = toMrzDate(mrz.dateOfExpiry)
        if (documentNumber.isEmpty() || birthDate.isEmpty() || expireDate.isEmpty()) return null
        return NfcConfig(
            documentNumber = documentNumber,
            birthDate = birthDate,
            expireDate = expireDate,
            transactionId = transactionId,
        )
    }

    /** dd/MM/yyyy to yyMMdd; a yyMMdd value is kept; anything else gives "". */
    private fun toMrzDate(date: String?): String {
        val value = date?.trim().orEmpty()
        if (value.length == 6 && value.all { it.isDigit() }) return value
        val parts = value.split('/')
        if (parts.size != 3 || parts[2].length != 4) return ""
        val (day, month, year) = parts
        if ((day + month + year).any { !it.isDigit() }) return ""
        return year.takeLast(2) + month.padStart(2, '0') + day.padStart(2, '0')
    }
}
