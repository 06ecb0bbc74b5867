/*
 * Checks core SDK rules under Robolectric: how transaction and request ids are resolved across a
 * session, how DG13 chip bytes parse, how a back-side MRZ becomes the NFC chip key, how
 * EkycErrorSink maps throwables, and how SDKBaseViewModel treats jobs launched under the same tag.
 * The chip bytes are built by hand with the private helpers: tlv writes one tag, length and value,
 * and field wraps an index and its values in a sequence. tearDown resets TestHost after every
 * test, so ids, tokens and SDK set-up never carry over into the next test.
 */
package finos.sdk.core

import android.os.Looper
import finos.sdk.core.base.SDKBaseViewModel
import finos.sdk.core.constant.SDKFinOS
import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.model.response.CheckOcrResponse.OcrCheckResult.Detail.FieldsExtracted.Mrz
import finos.sdk.core.model.response.nfc.DG13File
import finos.sdk.core.utils.EkycErrorSink
import finos.sdk.core.utils.NfcHelper
import finos.sdk.ekyc.FinOSeKYC
import finos.sdk.testing.TestHost
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.SocketTimeoutException

/** The rules the jobs rest on: ids, chip data, chip key, error mapping and job tags. */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {

    @After
    fun tearDown() = TestHost.reset()

    @Test
    fun transactionIdIsKeptPerSessionAndResolvedForCalls() {
        // A blank id counts as none, so setTransactionId generates a non-blank id and returns it.
        // The session then keeps that id.
        val generated = FinOSeKYC.setTransactionId(" ")
        assertTrue(generated.isNotBlank())
        // The SDK is initialised with no backend, and the id set before init must still be the
        // session's id afterwards.
        TestHost.initSdk(null)
        // resolveTransactionId prefers a non-blank id given for the call. Both null and an empty
        // string fall back to the session id.
        assertEquals(generated, SDKFinOS.resolveTransactionId(null))
        assertEquals("tx-call", SDKFinOS.resolveTransactionId("tx-call"))
        assertEquals(generated, SDKFinOS.resolveTransactionId(""))
        // The request id is created once and then returned again on every call until the session
        // is reset.
        val requestId = SDKFinOS.getOrCreateRequestId()
        assertEquals(requestId, SDKFinOS.getOrCreateRequestId())

        // An id passed by the host with setSessionToken replaces the generated one for later
        // resolutions.
        FinOSeKYC.setSessionToken("tok", transactionId = "tx-host")
        assertEquals("tx-host", SDKFinOS.resolveTransactionId(null))

        // resetSession drops both ids. The next resolution generates a new id that differs from
        // the host's, and a new request id is created.
        SDKFinOS.resetSession()
        val next = SDKFinOS.resolveTransactionId(null)
        assertTrue(next.isNotBlank() && next != "tx-host")
        assertNotEquals(requestId, SDKFinOS.getOrCreateRequestId())
    }

    @Test
    fun dg13SampleParsesIntoChipFields() {
        val address = "Số 12, đường Nguyễn Trãi, phường Bến Thành, quận 1, thành phố Hồ Chí Minh, Việt Nam (địa chỉ dài)"
        // The fields are numbered 1 to 14, and field 13 carries two values, which are read as
        // father then mother. An empty field 14 and an absent field 15 are expected to leave
        // partnerName and previousNumber null. The long address makes its UTF-8 value longer than
        // 0x7F bytes, so tlv writes its length in long form.
        val fields = listOf(
            field(1, "079090001234"), field(2, "Nguyễn Văn An"), field(3, "01/02/1990"), field(4, "Nam"),
            field(5, "Việt Nam"), field(6, "Kinh"), field(7, "Không"), field(8, "Hà Nội"), field(9, address),
            field(10, "Nốt ruồi"), field(11, "15/06/2021"), field(12, "01/02/2030"),
            field(13, "Nguyễn Văn Bình", "Trần Thị Cúc"), field(14, ""), // 15 (old number) absent
        )
        // All field sequences are joined and wrapped under outer tag 0x6D, which DG13File accepts.
        // The test at the end shows that tag 0x61 is refused.
        val bytes = tlv(0x6D, fields.fold(ByteArray(0)) { acc, b -> acc + b })

        val dg13 = DG13File(bytes.inputStream())

        assertEquals("079090001234", dg13.cardNumber)
        assertEquals("Nguyễn Văn An", dg13.name)
        assertEquals("01/02/1990", dg13.dateOfBirth)
        assertEquals("Nam", dg13.sex)
        assertEquals("Kinh", dg13.nation)
        assertEquals("Hà Nội", dg13.hometown)
        assertEquals(address, dg13.address)
        assertEquals("Nốt ruồi", dg13.character)
        assertEquals("01/02/2030", dg13.expiredDate)
        assertEquals("Nguyễn Văn Bình", dg13.fatherName)
        assertEquals("Trần Thị Cúc", dg13.motherName)
        assertNull(dg13.partnerName)
        assertNull(dg13.previousNumber)
        // Re-encoding the parsed data must give back exactly the input bytes, not just the same
        // field values.
        assertTrue(bytes.contentEquals(dg13.data!!.encoded))
        // Input cut short by 5 bytes is expected to fail with IllegalArgumentException rather than
        // give partial fields.
        assertThrows { DG13File(bytes.copyOf(bytes.size - 5).inputStream()) }
        assertThrows { DG13File(tlv(0x61, fields[0]).inputStream()) }
    }

    @Test
    fun backSideMrzBecomesChipKey() {
        // The id number has 12 digits and the chip's document number is its last 9 (079090001234
        // gives 090001234). Dates in dd/MM/yyyy become yyMMdd, so 01/02/1990 gives 900201.
        val config = NfcHelper.createNfcConfig(
            Mrz(idNumber = "079090001234", fullName = "NGUYEN VAN AN", dateOfBirth = "01/02/1990", dateOfExpiry = "01/02/2030"),
            "tx-1",
        )!!
        assertEquals("090001234", config.documentNumber)
        assertEquals("900201", config.birthDate)
        assertEquals("300201", config.expireDate)
        assertEquals("tx-1", config.transactionId)

        // Values already in MRZ form pass through unchanged.
        val asPrinted = NfcHelper.createNfcConfig(Mrz(idNumber = "090001234", dateOfBirth = "900201", dateOfExpiry = "300201"), "tx-1")
        assertEquals(Triple("090001234", "900201", "300201"), asPrinted?.let { Triple(it.documentNumber, it.birthDate, it.expireDate) })
        // With no expiry date there is no chip key, and createNfcConfig returns null.
        assertNull(NfcHelper.createNfcConfig(Mrz(idNumber = "079090001234", dateOfBirth = "01/02/1990"), "tx-1"))
    }

    @Test
    fun errorSinkMapsThrowables() {
        val reported = mutableListOf<Pair<EKYCErrorEvent, EKYCErrorResult>>()
        // Every report uses the same fallback event and result, so each entry in reported shows
        // which mapping the sink chose.
        fun report(t: Throwable) = EkycErrorSink.reportThrowable(
            t, EKYCErrorEvent.C06_ERROR, EKYCErrorResult.C06_ERROR, "C06", "tx-1",
        ) { event, result -> reported += event to result }

        // A socket timeout keeps the C06_ERROR event but is reported as SDK_NETWORK_ERROR. Other
        // throwables get the fallback result.
        report(SocketTimeoutException("timeout"))
        report(IllegalStateException("bad state"))
        // A cancellation is expected to report nothing, which is why the list holds only two
        // entries.
        report(CancellationException("left the screen"))

        assertEquals(
            listOf(
                EKYCErrorEvent.C06_ERROR to EKYCErrorResult.SDK_NETWORK_ERROR,
                EKYCErrorEvent.C06_ERROR to EKYCErrorResult.C06_ERROR,
            ),
            reported,
        )
    }

    @Test
    fun secondJobUnderRunningTagStillDoesItsWork() {
        // An anonymous subclass gives a bare view model with nothing added.
        val vm = object : SDKBaseViewModel() {}
        val done = mutableListOf<String>()
        val failures = mutableListOf<Throwable>()
        val firstGate = CompletableDeferred<Unit>()

        // The first job suspends on its gate, so it is still running when the second job starts
        // under the same tag.
        vm.launchOnViewModelScope("check") { firstGate.await(); done += "first" }
        vm.launchOnViewModelScope("check") { done += "second" }
        // Idling the paused main looper lets the launched coroutines run as far as they can.
        shadowOf(Looper.getMainLooper()).idle()
        // The second job neither waits for the first nor is dropped: it finishes while the first
        // is still suspended.
        assertEquals(listOf("second"), done)
        // The tag still counts as running because the first job has not finished.
        assertTrue(vm.isRunningJob("check"))

        firstGate.complete(Unit)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("second", "first"), done)
        // The tag stops counting as running only after both jobs have completed.
        assertFalse(vm.isRunningJob("check"))

        // Only an explicit replace drops the running job, and without reporting an error.
        val gate = CompletableDeferred<Unit>()
        // This gated job is replaced before it resumes, so "dropped" is never added and its
        // onError is never called.
        vm.launchOnViewModelScope("check", onError = { failures += it }) { gate.await(); done += "dropped" }
        // The replacing job throws, but it has no onError, so its failure adds nothing to
        // failures.
        vm.launchOnViewModelScope("check", replaceRunning = true) { error("broken") }
        vm.launchOnViewModelScope("other", onError = { failures += it }) { error("broken") }
        gate.complete(Unit)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("second", "first"), done)
        // The single "broken" comes from the job under "other": a failing job reaches its own
        // onError.
        assertEquals(listOf("broken"), failures.map { it.message })
    }

    /**
     * Only IllegalArgumentException is caught. Any other exception escapes and fails the test on
     * its own.
     */
    private fun assertThrows(block: () -> Unit) {
        val thrown = try {
            block(); null
        } catch (e: IllegalArgumentException) {
            e
        }
        assertTrue("expected IllegalArgumentException", thrown != null)
    }

    /**
     * Builds a sequence (0x30) holding an integer (0x02) with the index byte, then one UTF8String
     * (0x0C) per value. For example, field(14, "") gives 30 05 02 01 0E 0C 00.
     */
    private fun field(index: Int, vararg values: String): ByteArray =
        tlv(0x30, values.fold(tlv(0x02, byteArrayOf(index.toByte()))) { acc, v -> acc + tlv(0x0C, v.toByteArray()) })

    /** BER-TLV with a definite length: short form below 0x80, else 0x81 nn / 0x82 nn nn. */
    private fun tlv(tag: Int, value: ByteArray): ByteArray = ByteArrayOutputStream().apply {
        write(tag)
        when {
            value.size < 0x80 -> write(value.size)
            // A value of 0x80 to 0xFF bytes needs the 0x81 prefix before its one length byte. For
            // example, a 200-byte value gets 81 C8.
            value.size < 0x100 -> { write(0x81); write(value.size) }
            else -> { write(0x82); write(value.size shr 8); write(value.size and 0xFF) }
        }
        write(value)
    }.toByteArray()
}
