/*
 * Models the OCR answer that ResponseInterpreter.interpretOcr reads. The summary carries the
 * verdict and its reasons. details lists recognised documents, whose type decides front or back.
 * fields_extracted holds the printed values and the decoded MRZ. Snake-case wire names are mapped
 * with SerialName. Every field is nullable with a null default, so an answer missing any level
 * still decodes, and the interpreter treats the gap as absent.
 */
package finos.sdk.core.model.response

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Answer of the OCR check of one card side. */
@Keep
@Serializable
data class CheckOcrResponse(
    val result: OcrCheckResult? = null,
) {
    /**
     * summary.details holds rejection reasons, while details holds recognised documents; the two
     * lists are separate.
     */
    @Keep
    @Serializable
    data class OcrCheckResult(
        val summary: Summary? = null,
        val details: List<Detail>? = null,
    ) {
        /** The backend's verdict ([action]) and its reasons. */
        @Keep
        @Serializable
        data class Summary(
            val action: String? = null,
            val details: List<SummaryDetail>? = null,
        )

        /**
         * A rejection reason; interpretOcr takes the first one with a code or a message, and
         * ErrorResponseParser reads the same nesting from raw error bodies.
         */
        @Keep
        @Serializable
        data class SummaryDetail(
            val code: String? = null,
            val message: String? = null,
        )

        /** One recognised document: its [type] (e.g. "cccd_chip_front") and its fields. */
        @Keep
        @Serializable
        data class Detail(
            val type: String? = null,
            @SerialName("fields_extracted")
            val fieldsExtracted: FieldsExtracted? = null,
        ) {
            /**
             * doe and the MRZ expiry date feed the expiry check; id_number and the MRZ id feed the
             * front and back match.
             */
            @Keep
            @Serializable
            data class FieldsExtracted(
                @SerialName("id_number")
                val idNumber: CommonField? = null,
                val name: CommonField? = null,
                val dob: CommonField? = null,
                val gender: CommonField? = null,
                val nationality: CommonField? = null,
                val doe: CommonField? = null,
                val doi: CommonField? = null,
                @SerialName("home_town")
                val homeTown: CommonField? = null,
                @SerialName("place_of_issue")
                val placeOfIssue: CommonField? = null,
                @SerialName("permanent_address")
                val permanentAddress: CommonField? = null,
                @SerialName("mrz_string")
                val mrzString: Mrz? = null,
            ) {
                /** The machine-readable zone of the back side, decoded. */
                @Keep
                @Serializable
                data class Mrz(
                    @SerialName("id_number")
                    val idNumber: String? = null,
                    @SerialName("full_name")
                    val fullName: String? = null,
                    @SerialName("date_of_birth")
                    val dateOfBirth: String? = null,
                    val gender: String? = null,
                    val nationality: String? = null,
                    @SerialName("date_of_expiry")
                    val dateOfExpiry: String? = null,
                )
            }
        }
    }
}
