/*
 * Shared set-up for the module tests. Recorder collects what a host's two callbacks receive and
 * idles the main looper until a wanted event or an error arrives. EkycHostBase gives each test a
 * fixed Android ID, a started EkycBackendStub, an initialised SDK and a temporary folder for
 * generated photos, and it builds module configs from the sample holder's JSON. Subclasses call
 * start(config(...)) and read the outcome through the returned Recorder. After each test, TestHost
 * is reset before the backend is stopped.
 */
package finos.sdk.ekyc

import android.provider.Settings
import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.define.EKYCEvent
import finos.sdk.core.define.EkycFlow
import finos.sdk.core.model.response.SDKEkycResult
import finos.sdk.core.model.sdk.config.AppKeyConfig
import finos.sdk.core.model.sdk.config.C06Config
import finos.sdk.core.model.sdk.config.EKYCConfigSDK
import finos.sdk.core.model.sdk.config.FaceServiceConfig
import finos.sdk.core.model.sdk.config.LivenessConfig
import finos.sdk.core.model.sdk.config.NfcConfig
import finos.sdk.core.model.sdk.config.OcrConfig
import finos.sdk.testing.TestHost
import finos.stub.backend.EkycBackendStub
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder

/** What a host's two callbacks received, in order. */
class Recorder {
    /**
     * Each entry pairs an event with its optional result, in arrival order.
     */
    val events = mutableListOf<Pair<EKYCEvent, SDKEkycResult?>>()
    val errors = mutableListOf<Pair<EKYCErrorEvent, EKYCErrorResult>>()
    /**
     * These function values are passed straight to startEkyc or other SDK calls as the two
     * callbacks.
     */
    val success: (EKYCEvent, SDKEkycResult?) -> Unit = { event, result -> events += event to result }
    val error: (EKYCErrorEvent, EKYCErrorResult) -> Unit = { event, result -> errors += event to result }

    val eventNames get() = events.map { it.first }

    /** The result sent with [event], once it arrives; fails when an error or nothing arrives instead. */
    fun result(event: EKYCEvent): SDKEkycResult? {
        // The wait ends early on any error, so a failed start is not waited out to the limit.
        TestHost.idleUntil { errors.isNotEmpty() || event in eventNames }
        // If the event arrived with a null result, null is returned. If it never arrived, the
        // AssertionError lists everything that was received.
        return events.firstOrNull { it.first == event }?.second
            ?: if (event in eventNames) null else throw AssertionError("no $event: $this")
    }

    /** The first error, once it arrives. */
    fun firstError(): Pair<EKYCErrorEvent, EKYCErrorResult> {
        TestHost.idleUntil { errors.isNotEmpty() }
        return errors.firstOrNull() ?: throw AssertionError("no error: $this")
    }

    /**
     * Errors are shown by event and code, for example "OCR_ERROR/OCR_INVALID_IMAGE", which makes
     * failed assertions readable.
     */
    override fun toString() = "events $eventNames, errors ${errors.map { "${it.first}/${it.second.code}" }}"
}

/** A host with the SDK started and pointed at the backend stand-in, which knows the sample holder. */
abstract class EkycHostBase {

    @get:Rule
    val temp = TemporaryFolder()

    /**
     * Set in startSdk before any test body runs, and stopped in stopSdk.
     */
    lateinit var backend: EkycBackendStub

    /**
     * Read once per test instance, on the first holder call.
     */
    private val holderJson by lazy { Json.parseToJsonElement(TestHost.holder.toFile().readText()).jsonObject }

    /**
     * A missing field throws from getValue. content gives the JSON string without its quotes.
     */
    fun holder(field: String): String = holderJson.getValue(field).jsonPrimitive.content

    @Before
    fun startSdk() {
        // A device has an Android ID; the SDK sends it with sdk/init and looks history up by it.
        Settings.Secure.putString(TestHost.app.contentResolver, Settings.Secure.ANDROID_ID, "5f3c2a9e1b7d4c60")
        // The backend starts before initSdk because initSdk is given the backend.
        backend = TestHost.startBackend()
        TestHost.initSdk(backend)
    }

    @After
    fun stopSdk() {
        TestHost.reset()
        backend.stop()
    }

    /**
     * The file is written under the temporary folder. A different rgb gives a photo whose bytes
     * differ from the default's.
     */
    fun photo(name: String, rgb: Int = 0xE1E8F0): String = TestHost.photo(temp.root.resolve(name), rgb = rgb).path

    fun notAnImage(name: String = "note.jpg"): String = TestHost.notAnImage(temp.root.resolve(name)).path

    fun cardFront(card: String) = OcrConfig("front", card)
    /**
     * Defaults to the holder's own id number. A test passes another id to get a failed check.
     */
    fun holderC06(idNumber: String = holder("idNumber")) = C06Config("sod", idNumber, holder("placeOfResidence"))
    /**
     * Uses the holder's document number with fixed birth and expiry values.
     */
    fun holderNfc() = NfcConfig(holder("documentNumber"), "900312", "300312")
    fun selfie(path: String) = LivenessConfig(imagePath = path)
    fun faces(selfie: String, id: String) = FaceServiceConfig(selfie, id)

    /**
     * Each module config defaults to null, so a test sets only the modules it wants. flow alone
     * asks for a module without giving its config.
     */
    fun config(
        ocr: OcrConfig? = null,
        c06: C06Config? = null,
        liveness: LivenessConfig? = null,
        face: FaceServiceConfig? = null,
        nfc: NfcConfig? = null,
        flow: EkycFlow? = null,
    ) = EKYCConfigSDK(
        appKey = AppKeyConfig(APP_KEY), flow = flow, ocrConfig = ocr, c06Config = c06,
        livenessConfig = liveness, faceServiceConfig = face, nfcConfig = nfc,
    )

    /** FinOSeKYC.startEkyc as a host calls it for one module, without an activity. */
    fun start(config: EKYCConfigSDK): Recorder =
        Recorder().also { FinOSeKYC.startEkyc(config, it.success, it.error) }

    companion object {
        /**
         * The same key is used by every start in these tests.
         */
        const val APP_KEY = "test-app-key"
    }
}
