package finos.sdk.core.gateway

import finos.sdk.core.define.MockScenario
import finos.sdk.core.model.response.CheckFaceResponse
import finos.sdk.core.model.response.CheckLivenessResponse
import finos.sdk.core.model.response.CheckOcrResponse
import kotlinx.serialization.json.Json

/**
 * Sandbox answers per [MockScenario], in the backend's own JSON shapes, for a fictional card
 * holder. Sandbox mode plays them instead of calling the backend.
 */
object EkycSandboxMock {

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    private const val ID_NUMBER = "001099012345"
    private const val FULL_NAME = "NGUYEN VAN A"
    private const val DATE_OF_BIRTH = "01/01/1999"
    private const val ISSUE_DATE = "15/06/2021"
    private const val VALID_EXPIRY = "01/01/2039"
    private const val PAST_EXPIRY = "01/01/2021"

    private fun expiry(scenario: MockScenario): String =
        if (scenario == MockScenario.failedExpiredId) PAST_EXPIRY else VALID_EXPIRY

    /** The OCR answer for [side] ("front" or "back"); an expired card for failedExpiredId. */
    fun getMockOcr(side: String, scenario: MockScenario): CheckOcrResponse {
        val doe = expiry(scenario)
        val detail = if (side.equals("back", ignoreCase = true)) {
            """{"type":"cccd_chip_back","fields_extracted":{
                "doi":{"value":"$ISSUE_DATE"},
                "place_of_issue":{"value":"Cục Cảnh sát quản lý hành chính về trật tự xã hội"},
                "mrz_string":{"id_number":"$ID_NUMBER","full_name":"$FULL_NAME","date_of_birth":"$DATE_OF_BIRTH",
                  "gender":"M","nationality":"VNM","date_of_expiry":"$doe"}}}"""
        } else {
            """{"type":"cccd_chip_front","fields_extracted":{
                "id_number":{"value":"$ID_NUMBER"},"name":{"value":"$FULL_NAME"},
                "dob":{"value":"$DATE_OF_BIRTH"},"gender":{"value":"Nam"},"nationality":{"value":"Việt Nam"},
                "doe":{"value":"$doe"},"home_town":{"value":"Hà Nội"},
                "permanent_address":{"value":"1 Tràng Tiền, Hoàn Kiếm, Hà Nội"}}}"""
        }
        return json.decodeFromString(
            CheckOcrResponse.serializer(),
            """{"result":{"summary":{"action":"accept","details":[]},"details":[$detail]}}""",
        )
    }

    /** The chip data as NFC JSON; none for failedNfcChipTampered, whose chip cannot be trusted. */
    fun getMockNfcJson(scenario: MockScenario): String? {
        if (scenario == MockScenario.failedNfcChipTampered) return null
        val doe = expiry(scenario)
        return """{"cardNumber":"$ID_NUMBER","idNumber":"$ID_NUMBER","name":"$FULL_NAME",
            "dateOfBirth":"$DATE_OF_BIRTH","sex":"Nam","nationality":"Việt Nam","nation":"Kinh","religion":"Không",
            "hometown":"Hà Nội","address":"1 Tràng Tiền, Hoàn Kiếm, Hà Nội","character":"Nốt ruồi cạnh mũi",
            "issueDate":"$ISSUE_DATE","expiredDate":"$doe","fatherName":"NGUYEN VAN B","motherName":"TRAN THI C",
            "previousNumber":"012345678","nfcInfo":{}}""".trimIndent()
    }

    /** The liveness verdict; a spoof for failedLivenessSpoof. */
    fun getMockLiveness(scenario: MockScenario): CheckLivenessResponse {
        val verdict = if (scenario == MockScenario.failedLivenessSpoof) "no" else "yes"
        return json.decodeFromString(
            CheckLivenessResponse.serializer(),
            """{"result":{"details":{"liveFace":{"value":"$verdict"}}}}""",
        )
    }

    /** The face comparison: a match, except for a spoofed liveness. */
    fun getMockFaceCompare(scenario: MockScenario): CheckFaceResponse {
        val body = if (scenario == MockScenario.failedLivenessSpoof) {
            """{"result":{"match":"no","matchScore":12.5}}"""
        } else {
            """{"result":{"match":"yes","matchScore":96.5}}"""
        }
        return json.decodeFromString(CheckFaceResponse.serializer(), body)
    }
}
