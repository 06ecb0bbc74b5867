/*
 * Runs the SDK's NFC read with no screens. startScan calls FinOSeKYC.startEkyc with only an
 * NfcConfig built from the holder's access key, then waits for SDK_START_SUCCESS and for reader
 * mode. presentCard hands a tech-discovered intent to FinOSeKYC.onNewIntentNfc, and
 * ShadowChipIsoDep answers as the holder's chip. Outcomes are read from the callback lists and,
 * through history(), from the backend's transaction records. ShadowReaderOption at the end
 * supplies isReaderOptionEnabled from a shared flag that the tests switch on and off.
 */
package finos.sdk.nfc

import android.app.Activity
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.util.Base64
import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.define.EKYCEvent
import finos.sdk.core.model.response.SDKEkycResult
import finos.sdk.core.model.response.nfc.NFCData
import finos.sdk.core.model.sdk.config.AppKeyConfig
import finos.sdk.core.model.sdk.config.EKYCConfigSDK
import finos.sdk.core.model.sdk.config.NfcConfig
import finos.sdk.ekyc.FinOSeKYC
import finos.sdk.testing.TestHost
import finos.stub.backend.EkycBackendStub
import finos.stub.backend.Holder
import finos.stub.chip.Chip
import finos.stub.chip.ChipFiles
import finos.stub.chip.ShadowChipIsoDep
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNfcAdapter
import java.io.ByteArrayInputStream
import java.net.URL
import javax.imageio.ImageIO

/**
 * The chip read as a host runs it: FinOSeKYC.startEkyc with an NfcConfig, the card's tag handed in
 * through FinOSeKYC.onNewIntentNfc, answered by the chip stand-in of the holder's card.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowChipIsoDep::class, ShadowReaderOption::class])
class NfcScanTest {

    private val holder = Holder.read(TestHost.holder)
    /**
     * The document number, date of birth and expiry that startScan passes into NfcConfig, taken
     * from the holder.
     */
    private val key = ChipFiles.bacKey(holder)
    private lateinit var backend: EkycBackendStub
    private lateinit var host: Activity
    private val events = mutableListOf<Pair<EKYCEvent, SDKEkycResult?>>()
    private val errors = mutableListOf<Pair<EKYCErrorEvent, EKYCErrorResult>>()
    /**
     * Skips keys NFCData does not declare.
     */
    private val lenient = Json { ignoreUnknownKeys = true }

    @Before
    fun setUp() {
        // Each test gets its own backend and a freshly initialised SDK.
        backend = TestHost.startBackend()
        TestHost.initSdk(backend)
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(TestHost.app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        // The host must be resumed before startEkyc uses it.
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The chip answers with the same holder's data that the assertions compare against.
        ShadowChipIsoDep.setChip(Chip.of(TestHost.holder))
    }

    @After
    fun tearDown() {
        // cancelNFC runs even after a scan has already ended. Then idleUntil waits up to 2 seconds
        // for isScanningNFC to turn false; its result is ignored.
        FinOSeKYCNfc.cancelNFC()
        TestHost.idleUntil(2) { !FinOSeKYCNfc.isScanningNFC() }
        TestHost.reset()
        backend.stop()
    }

    /** startEkyc with an NFC config for [birthDate]; returns once the SDK waits for the card. */
    private fun startScan(transactionId: String, birthDate: String = key.dateOfBirth) {
        // Only [birthDate] can be overridden; the other key parts always come from key. Every scan
        // here sets readExtendedDataGroups.
        val nfc = NfcConfig(key.documentNumber, birthDate, key.dateOfExpiry, transactionId = transactionId,
            readExtendedDataGroups = true)
        FinOSeKYC.startEkyc(EKYCConfigSDK(AppKeyConfig("test-app-key"), nfcConfig = nfc),
            { e, r -> events += e to r }, { e, r -> errors += e to r }, host)
        // Returns only once the start event arrived with no error, a scan is active and the
        // adapter is in reader mode.
        assertTrue("SDK started", TestHost.idleUntil { events.any { it.first == EKYCEvent.SDK_START_SUCCESS } })
        assertTrue(errors.toString(), errors.isEmpty())
        assertTrue(FinOSeKYCNfc.isScanningNFC())
        assertTrue(shadowOf(NfcAdapter.getDefaultAdapter(host)).isInReaderMode)
    }

    /**
     * Wraps a new tag in a tech-discovered intent, as a host's onNewIntent would forward it.
     */
    private fun presentCard() = FinOSeKYC.onNewIntentNfc(ShadowChipIsoDep.techDiscovered(ShadowChipIsoDep.newTag()))

    /** The backend's records of [transactionId] as (apiCode, data object), newest first. */
    private fun history(transactionId: String) =
        Json.parseToJsonElement(URL("${backend.baseUrl}sdk/transactions?transactionId=$transactionId").readText())
            .jsonObject["result"]!!.jsonObject["details"]!!.jsonObject["transactions"]!!.jsonObject["elements"]!!
            .jsonArray.map {
                // Each element's data field is itself a JSON string, parsed a second time. For
                // example ("SDK_NFC", {sdkStatus: "200", ...}).
                it.jsonObject["apiCode"]!!.jsonPrimitive.content to
                    Json.parseToJsonElement(it.jsonObject["data"]!!.jsonPrimitive.content).jsonObject
            }

    @Test
    fun readsTheHoldersChipAndAuditsIt() {
        startScan("tx-nfc-read")
        presentCard()
        // Waits for either outcome, so a failure shows as errors instead of a timeout.
        assertTrue("read ended", TestHost.idleUntil { events.any { it.first == EKYCEvent.SCAN_NFC_SUCCESS } || errors.isNotEmpty() })
        assertTrue(errors.toString(), errors.isEmpty())
        // The events must come exactly in this order: start, scan start, scan success.
        assertEquals(listOf(EKYCEvent.SDK_START_SUCCESS, EKYCEvent.SCAN_NFC_START, EKYCEvent.SCAN_NFC_SUCCESS),
            events.map { it.first })

        val data = lenient.decodeFromString(NFCData.serializer(), events.last().second!!.nfcResponse!!)
        assertEquals(holder.get("fullName"), data.name)
        assertEquals(holder.get("idNumber"), data.idNumber)
        assertEquals(holder.get("dateOfBirth"), data.dateOfBirth)
        assertEquals(holder.get("dateOfExpiry"), data.expiredDate)
        assertEquals(holder.get("issueDate"), data.issueDate)
        assertEquals(holder.get("placeOfResidence"), data.address)
        assertEquals(holder.get("placeOfOrigin"), data.hometown)
        assertEquals(holder.get("ethnicity"), data.nation)
        assertEquals(holder.get("fatherName"), data.fatherName)
        assertEquals(holder.get("motherName"), data.motherName)
        assertEquals(holder.get("oldIdNumber"), data.previousNumber)
        // faceImage is Base64 text of an image, here 90 by 120 pixels.
        val face = ImageIO.read(ByteArrayInputStream(Base64.decode(data.faceImage, Base64.DEFAULT)))
        assertEquals(90 to 120, face.width to face.height)
        assertFalse(data.nfcInfo.sod.isNullOrEmpty())
        // A successful read ends the scan and leaves reader mode.
        assertFalse(FinOSeKYCNfc.isScanningNFC())
        assertFalse(shadowOf(NfcAdapter.getDefaultAdapter(host)).isInReaderMode)

        // The audit record arrives after the callback, so it is polled.
        assertTrue("audit stored", TestHost.idleUntil { history("tx-nfc-read").any { it.first == "SDK_NFC" } })
        val audit = history("tx-nfc-read").first { it.first == "SDK_NFC" }.second
        // sdkStatus is "200" for a good read; the failed read in the next test records "500".
        assertEquals("200", audit["sdkStatus"]!!.jsonPrimitive.content)
        assertEquals(holder.get("idNumber"), audit["idNumber"]!!.jsonPrimitive.content)
        assertEquals(data.nfcInfo.sod, audit["sod"]!!.jsonPrimitive.content)
    }

    @Test
    fun wrongMrzKeyFailsWithNfcError() {
        // Only the birth date changes, to "010101". The read then ends in SCAN_NFC_ERROR instead
        // of success.
        startScan("tx-nfc-wrong", birthDate = "010101")
        presentCard()
        assertTrue("read ended", TestHost.idleUntil { errors.isNotEmpty() })
        assertEquals(listOf(EKYCErrorEvent.NFC_ERROR to EKYCErrorResult.SCAN_NFC_ERROR), errors)
        assertTrue(events.none { it.first == EKYCEvent.SCAN_NFC_SUCCESS })
        assertFalse(FinOSeKYCNfc.isScanningNFC())
        assertTrue("failure audited", TestHost.idleUntil {
            history("tx-nfc-wrong").any { it.first == "SDK_NFC" && it.second["sdkStatus"]!!.jsonPrimitive.content == "500" }
        })

        // The failed scan has ended: a new one with the right key reads the chip.
        errors.clear(); events.clear()
        // A new transaction id keeps its audit records apart from the failed one.
        startScan("tx-nfc-right")
        presentCard()
        assertTrue("second read ended", TestHost.idleUntil { events.any { it.first == EKYCEvent.SCAN_NFC_SUCCESS } || errors.isNotEmpty() })
        assertEquals(emptyList<Any>(), errors)
    }

    @Test
    fun cancelEndsTheScanAndIgnoresALaterCard() {
        startScan("tx-nfc-cancel")
        // Cancelled before any card is presented.
        FinOSeKYCNfc.cancelNFC()
        assertTrue("cancel reported", TestHost.idleUntil { errors.isNotEmpty() })
        // Cancel is reported with the same pair as a failed read.
        assertEquals(listOf(EKYCErrorEvent.NFC_ERROR to EKYCErrorResult.SCAN_NFC_ERROR), errors)
        assertFalse(FinOSeKYCNfc.isScanningNFC())
        assertFalse(shadowOf(NfcAdapter.getDefaultAdapter(host)).isInReaderMode)

        // A card presented after cancel must change nothing. idleUntil with a condition that is
        // always false simply runs the loopers for 2 seconds.
        presentCard()
        TestHost.idleUntil(2) { false }
        assertEquals(listOf(EKYCEvent.SDK_START_SUCCESS), events.map { it.first })
        assertEquals(1, errors.size)
    }

    @Test
    fun reportsAMissingOrDisabledAdapter() {
        // Support and enabled state are checked separately: support depends on hardware, enabled
        // also on the adapter and the reader option.
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(host))
        adapter.setEnabled(true)
        ShadowReaderOption.enabled = true
        assertTrue(FinOSeKYCNfc.checkNFCSupport(host))
        assertTrue(FinOSeKYCNfc.checkNfcEnabled(host))
        // Turning off the reader option alone makes checkNfcEnabled false.
        ShadowReaderOption.enabled = false
        assertFalse(FinOSeKYCNfc.checkNfcEnabled(host))
        ShadowReaderOption.enabled = true
        adapter.setEnabled(false)
        assertTrue(FinOSeKYCNfc.checkNFCSupport(host))
        assertFalse(FinOSeKYCNfc.checkNfcEnabled(host))

        // Without hardware, both checks are false.
        ShadowNfcAdapter.setNfcHardwareExists(false)
        assertFalse(FinOSeKYCNfc.checkNFCSupport(host))
        assertFalse(FinOSeKYCNfc.checkNfcEnabled(host))
    }
}

/** Stand-in (test scope): the device's NFC reader option (API 34+), which Robolectric's adapter does not have. */
@Implements(NfcAdapter::class)
class ShadowReaderOption : ShadowNfcAdapter() {
    /**
     * Robolectric runs this in place of NfcAdapter.isReaderOptionEnabled and returns the shared
     * flag.
     */
    @Implementation
    protected fun isReaderOptionEnabled(): Boolean = enabled

    companion object {
        /**
         * Lives in the companion, so one value applies to every adapter in the process. A test
         * that turns it off must turn it back on; EkycFlowTest's setUp also sets it to true.
         */
        @Volatile var enabled = true
    }
}
