/*
 * Runs each module (OCR, C06, liveness and face compare) from FinOSeKYC.startEkyc without an
 * activity, against EkycBackendStub, which knows the sample holder. Each test checks the fields of
 * a successful result and the error path for input the backend cannot use. Each start has its own
 * Recorder, but starts within one test share the session EkycHostBase set up, and the OCR back
 * check relies on that.
 */
package finos.sdk.ekyc

import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCEvent
import finos.sdk.core.model.sdk.config.OcrConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each module job started from FinOSeKYC.startEkyc, through the real service, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ModuleJobsTest : EkycHostBase() {

    @Test
    fun ocrReadsTheHoldersCardFrontThenBack() {
        // A generated photo stands in for the card, and the expected fields come from the holder
        // JSON that the backend also knows.
        val card = photo("card.jpg")
        val front = start(config(ocr = cardFront(card))).result(EKYCEvent.OCR_SUCCESS)
        val frontFields = front?.ocrResponse?.result?.details?.single()?.fieldsExtracted
        assertEquals(holder("idNumber"), frontFields?.idNumber?.value)
        assertEquals(holder("fullName"), frontFields?.name?.value)
        assertEquals(holder("dateOfExpiry"), frontFields?.doe?.value)

        // The back is checked against the front read earlier in the same session.
        val back = start(config(ocr = OcrConfig("back", card))).result(EKYCEvent.OCR_SUCCESS)
        val backFields = back?.ocrResponse?.result?.details?.single()?.fieldsExtracted
        assertEquals(holder("idNumber"), backFields?.mrzString?.idNumber)
        assertEquals(holder("placeOfIssue"), backFields?.placeOfIssue?.value)
    }

    @Test
    fun ocrOfAnUploadThatIsNotAnImageFails() {
        // The file has a .jpg name but is not an image.
        val run = start(config(ocr = cardFront(notAnImage())))
        val (event, error) = run.firstError()
        assertEquals(EKYCErrorEvent.OCR_ERROR, event)
        assertEquals("OCR_INVALID_IMAGE", error.code)
        // A failed upload must not also report OCR success.
        assertFalse(run.toString(), EKYCEvent.OCR_SUCCESS in run.eventNames)
    }

    @Test
    fun c06VerifiesTheHoldersIdNumberOnly() {
        // Only the holder's own id number is verified. Any other number ends in C06_ERROR and no
        // success.
        val verified = start(config(c06 = holderC06())).result(EKYCEvent.C06_SUCCESS)
        assertEquals(true, verified?.checkC06Response?.result?.verified)

        val other = start(config(c06 = holderC06(idNumber = "001090099999")))
        assertEquals(EKYCErrorEvent.C06_ERROR, other.firstError().first)
        assertFalse(other.toString(), EKYCEvent.C06_SUCCESS in other.eventNames)
    }

    @Test
    fun livenessPassesOnlyASelfieThatIsLive() {
        // LIVENESS_EVENT arrives whether or not the selfie passes, so the verdict is read from
        // isActivePass.
        val live = start(config(liveness = selfie(photo("selfie.jpg")))).result(EKYCEvent.LIVENESS_EVENT)
        assertTrue(live!!.isActivePass)

        // The backend answers a selfie it cannot judge live with 200 and "fail": not a pass.
        val notLive = start(config(liveness = selfie(notAnImage()))).result(EKYCEvent.LIVENESS_EVENT)
        assertFalse(notLive!!.isActivePass)

        // Sandbox mode sets no skip flag, so the server still judges the selfie.
        FinOSeKYC.setSandboxMode(true)
        assertFalse(start(config(liveness = selfie(notAnImage("again.jpg")))).result(EKYCEvent.LIVENESS_EVENT)!!.isActivePass)
    }

    @Test
    fun faceCompareMatchesSelfieWithIdPhoto() {
        val run = start(config(face = faces(photo("selfie.jpg"), photo("id.jpg"))))
        val result = run.result(EKYCEvent.FACE_SUCCESS)
        assertEquals("yes", result?.checkFaceResponse?.result?.match)
        // Face compare is expected to succeed with no error at all, not even one sent alongside
        // the success.
        assertEquals(run.toString(), emptyList<Any>(), run.errors)
    }
}
