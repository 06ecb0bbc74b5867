/*
 * For every MockScenario, decodes EkycSandboxMock's canned OCR, NFC, liveness and face-compare
 * answers, then runs both OCR sides through ResponseInterpreter with today's date. Each scenario
 * must fail only in the step its name points to. The front's id number is passed to the back check
 * and compared with the chip's card number, so the parts of one scenario must agree with each
 * other.
 */
package finos.sdk.core

import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.define.MockScenario
import finos.sdk.core.gateway.EkycSandboxMock
import finos.sdk.core.interpreter.InterpretationResult
import finos.sdk.core.interpreter.ResponseInterpreter
import finos.sdk.core.model.response.nfc.NFCData
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

/** Sandbox mode's data: each scenario decodes into the models and means what its name says to the SDK's rules. */
@RunWith(RobolectricTestRunner::class)
class SandboxTest {

    /**
     * Extra keys in the mock NFC JSON must not stop it decoding into NFCData.
     */
    private val json = Json { ignoreUnknownKeys = true }

    @Test
    fun eachScenarioDecodesToWhatItsNameSays() {
        // Expiry is judged against the real current date. The expired scenario must therefore stay
        // expired, and the other scenarios must stay valid, whenever the test runs.
        val today = LocalDate.now()
        for (scenario in MockScenario.values()) {
            val front = EkycSandboxMock.getMockOcr("front", scenario)
            val back = EkycSandboxMock.getMockOcr("back", scenario)
            val frontRead = ResponseInterpreter.interpretOcr(front, "front", null, today.year, today.monthValue, today.dayOfMonth)
            val frontId = front.result?.details?.single()?.fieldsExtracted?.idNumber?.value
            // The back check gets the front's id, so a scenario whose two sides disagree would not
            // read as Success.
            val backRead = ResponseInterpreter.interpretOcr(back, "back", frontId, today.year, today.monthValue, today.dayOfMonth)
            val nfc = EkycSandboxMock.getMockNfcJson(scenario)?.let { json.decodeFromString(NFCData.serializer(), it) }
            val live = EkycSandboxMock.getMockLiveness(scenario).result?.details?.liveFace?.value
            val match = EkycSandboxMock.getMockFaceCompare(scenario).result?.match

            // Only the expired-id scenario fails OCR, and it fails on both sides with
            // OCR_ID_CARD_EXPIRED.
            if (scenario == MockScenario.failedExpiredId) {
                assertEquals(EKYCErrorResult.OCR_ID_CARD_EXPIRED, (frontRead as InterpretationResult.Failure).error)
                assertEquals(EKYCErrorResult.OCR_ID_CARD_EXPIRED, (backRead as InterpretationResult.Failure).error)
            } else {
                assertTrue("$scenario front: $frontRead", frontRead is InterpretationResult.Success)
                assertTrue("$scenario back: $backRead", backRead is InterpretationResult.Success)
            }
            // The tampered-chip scenario gives no NFC JSON, so nfc stays null. Every other
            // scenario's chip must carry the front's id number.
            if (scenario == MockScenario.failedNfcChipTampered) {
                assertNull(nfc)
            } else {
                assertEquals(frontId, nfc!!.cardNumber)
            }
            // The spoof scenario answers "no" for both liveness and face match, and every other
            // scenario answers "yes".
            val spoof = scenario == MockScenario.failedLivenessSpoof
            assertEquals(scenario.name, if (spoof) "no" else "yes", live)
            assertEquals(scenario.name, if (spoof) "no" else "yes", match)
        }
    }
}
