/*
 * Runs module calls against EkycBackendStub, then reads back what the backend stored through
 * getLatestTransactionsHistoryDetail and getEkycImageResult. Looking history up without an id
 * finds the device's latest transaction only after sdk/init has told the backend which one it is.
 * Sandbox mode skips sdk/init, so only the lookup by id works there. Returned images are compared
 * byte for byte with the uploaded files by fetching each imagePath.
 */
package finos.sdk.ekyc

import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.define.EKYCEvent
import finos.sdk.core.model.response.SDKImageResultModel
import finos.sdk.core.model.sdk.config.OcrConfig
import finos.sdk.testing.TestHost
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.URL

/** What the backend kept of earlier module calls, as FinOSeKYC's history and image calls hand it to the host. */
@RunWith(RobolectricTestRunner::class)
class TransactionHistoryTest : EkycHostBase() {

    @Test
    fun historyDetailOfTheDeviceReturnsWhatEarlierCallsStored() {
        val card = photo("card.jpg")
        // Front, back and face compare all run under the same session transaction, so one history
        // entry holds all three.
        start(config(ocr = cardFront(card))).result(EKYCEvent.OCR_SUCCESS)
        start(config(ocr = OcrConfig("back", card))).result(EKYCEvent.OCR_SUCCESS)
        start(config(face = faces(photo("selfie.jpg"), card))).result(EKYCEvent.FACE_SUCCESS)

        // No id given: the device's latest transaction, which sdk/init made known to the backend.
        val history = Recorder()
        FinOSeKYC.getLatestTransactionsHistoryDetail(callbackSuccess = history.success, callbackError = history.error)
        val latest = history.result(EKYCEvent.FETCH_LATEST_TRANSACTION_SUCCESS)
        val details = latest?.ocrResponse?.result?.details.orEmpty()
        // Front and back are separate details, in call order. The front's read id and the back's
        // MRZ id must both be the holder's.
        assertEquals(listOf("cccd_chip_front", "cccd_chip_back"), details.map { it.type })
        assertEquals(holder("idNumber"), details[0].fieldsExtracted?.idNumber?.value)
        assertEquals(holder("idNumber"), details[1].fieldsExtracted?.mrzString?.idNumber)
        assertEquals("yes", latest?.checkFaceResponse?.result?.match)

        val unknown = Recorder()
        FinOSeKYC.getLatestTransactionsHistoryDetail("no-such-transaction", unknown.success, unknown.error)
        // An unknown transaction is reported through the error callback under SDK_DETAIL.
        assertEquals(EKYCErrorEvent.SDK_DETAIL to EKYCErrorResult.FETCH_HISTORY_ERROR, unknown.firstError())
    }

    @Test
    fun imagesAreThePhotosEarlierCallsUploaded() {
        // With no argument, a transaction id is generated and returned. The calls below run under
        // it, so the image lookup can ask for it by id.
        val transactionId = FinOSeKYC.setTransactionId()
        val card = photo("card.jpg")
        // A different colour gives the selfie bytes that differ from the card's, so a swapped
        // image would fail the byte comparison.
        val selfie = photo("selfie.jpg", rgb = 0x8A5A44)
        start(config(ocr = cardFront(card))).result(EKYCEvent.OCR_SUCCESS)
        start(config(ocr = OcrConfig("back", card))).result(EKYCEvent.OCR_SUCCESS)
        start(config(liveness = selfie(selfie))).result(EKYCEvent.LIVENESS_EVENT)

        var images: List<SDKImageResultModel>? = null
        val errors = Recorder()
        // The assertion inside the success callback runs while the looper is idled.
        FinOSeKYC.getEkycImageResult(transactionId, { event, list ->
            assertEquals(EKYCEvent.FETCH_LATEST_TRANSACTION_SUCCESS, event)
            images = list
        }, errors.error)
        TestHost.idleUntil { images != null || errors.errors.isNotEmpty() }

        val got = images ?: throw AssertionError("no images: $errors")
        // The titles are expected in this order: the card's front and back, then two entries that
        // are both the selfie.
        assertEquals(listOf("Căn cước - Mặt trước", "CCCD Mặt sau", "Hình ảnh thực tế", "Hình ảnh"), got.map { it.title })
        // Each imagePath is fetched as a URL, and its bytes must equal the file uploaded earlier.
        listOf(card, card, selfie, selfie).forEachIndexed { i, file ->
            assertArrayEquals(got[i].title, File(file).readBytes(), URL(got[i].imagePath).readBytes())
        }
    }

    @Test
    fun sandboxModeRunsWithoutSdkInit() {
        // Sandbox mode is set before the transaction id and the OCR call, so the calls below run
        // without sdk/init.
        FinOSeKYC.setSandboxMode(true)
        val transactionId = FinOSeKYC.setTransactionId()
        start(config(ocr = cardFront(photo("card.jpg")))).result(EKYCEvent.OCR_SUCCESS)

        // The OCR call was stored under its transaction ...
        val byId = Recorder()
        FinOSeKYC.getLatestTransactionsHistoryDetail(transactionId, byId.success, byId.error)
        // Fails unless the history arrives, which shows the OCR call was stored under its id.
        byId.result(EKYCEvent.FETCH_LATEST_TRANSACTION_SUCCESS)
        // ... but no sdk/init told the backend which transaction is this device's.
        val byDevice = Recorder()
        FinOSeKYC.getLatestTransactionsHistoryDetail(callbackSuccess = byDevice.success, callbackError = byDevice.error)
        // With no device lookup registered, the lookup without an id fails with the same error as
        // an unknown id.
        assertEquals(EKYCErrorEvent.SDK_DETAIL to EKYCErrorResult.FETCH_HISTORY_ERROR, byDevice.firstError())
    }
}
