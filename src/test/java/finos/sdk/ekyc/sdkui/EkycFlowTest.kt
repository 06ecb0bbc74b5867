/*
 * Drives the SDK's eKYC screens end to end under Robolectric, the way a host app would. Each test
 * calls start(), which initialises the SDK, calls FinOSeKYC.startEkyc from a plain host Activity,
 * catches the intent it starts and launches EKFinosActivity from it. The tests then walk the
 * screens by finding visible TextViews through their string resources and clicking them. Camera
 * frames are JPEGs painted with java.awt and handed to StubCamera, detected faces come from
 * StubFaces, and the chip from ShadowChipIsoDep. Every success and error callback lands in events
 * and errors, which the assertions read after each stage.
 */
package finos.sdk.ekyc.sdkui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Rect
import android.nfc.NfcAdapter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.camera.core.StubCamera
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.StubFaces
import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.define.EKYCEvent
import finos.sdk.core.define.EkycFlow
import finos.sdk.core.define.MockScenario
import finos.sdk.core.model.response.SDKEkycResult
import finos.sdk.core.model.response.nfc.NFCData
import finos.sdk.core.model.sdk.config.AppKeyConfig
import finos.sdk.core.model.sdk.config.EKYCConfigSDK
import finos.sdk.core.model.sdk.config.OptionConfig
import finos.sdk.ekyc.FinOSeKYC
import finos.sdk.ekyc.R
import finos.sdk.nfc.FinOSeKYCNfc
import finos.sdk.nfc.ShadowReaderOption
import finos.sdk.testing.TestHost
import finos.stub.backend.EkycBackendStub
import finos.stub.backend.Holder
import finos.stub.chip.Chip
import finos.stub.chip.ShadowChipIsoDep
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNfcAdapter
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.time.Duration
import javax.imageio.ImageIO

/**
 * The SDK's own screens as a host opens them (FinOSeKYC.startEkyc with a flow, from a host
 * Activity), driven by clicks on what they show, with the backend, camera, face-detector and chip
 * stand-ins acting as the server and the device.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi", shadows = [ShadowChipIsoDep::class, ShadowReaderOption::class])
class EkycFlowTest {

    /**
     * Expected holder values read from TestHost.holder. Screen texts and result fields are
     * compared against holder.get(key).
     */
    private val holder = Holder.read(TestHost.holder)
    /**
     * A fresh temporary directory for each test instance. It holds the painted JPEGs and
     * expired.json, and tearDown deletes it.
     */
    private val dir = Files.createTempDirectory("ek-ui").toFile()
    /**
     * Stays null for sandbox runs started with server = null. tearDown stops the backend only when
     * this is set.
     */
    private var backend: EkycBackendStub? = null
    /**
     * Tests that destroy the activity themselves set this to null, so tearDown does not drive that
     * lifecycle a second time.
     */
    private var screen: ActivityController<EKFinosActivity>? = null
    /**
     * Success callbacks in arrival order, each paired with its result. Most checks compare only
     * the event list, for example [SDK_START_SUCCESS, SDK_END_SUCCESS] for a finished flow.
     */
    private val events = mutableListOf<Pair<EKYCEvent, SDKEkycResult?>>()
    /**
     * Error callbacks in arrival order. Success tests require this to stay empty; cancel and
     * failure tests require exactly one entry.
     */
    private val errors = mutableListOf<Pair<EKYCErrorEvent, EKYCErrorResult>>()
    /**
     * Decoder that skips keys NFCData does not declare, so extra fields in nfcResponse do not fail
     * decoding.
     */
    private val lenient = Json { ignoreUnknownKeys = true }

    @Before
    fun setUp() {
        // The camera permission is granted before any screen opens, so the capture screens can
        // start the camera without asking.
        shadowOf(TestHost.app).grantPermissions(Manifest.permission.CAMERA)
        // Four settings make the NFC stage see a usable reader: hardware present, FEATURE_NFC
        // declared, the default adapter enabled, and ShadowReaderOption's flag on.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(TestHost.app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(TestHost.app)).setEnabled(true)
        ShadowReaderOption.enabled = true
    }

    @After
    fun tearDown() {
        // A running scan is cancelled only when one is active, so reader mode does not outlast the
        // test.
        if (FinOSeKYCNfc.isScanningNFC()) FinOSeKYCNfc.cancelNFC()
        // Failures while pausing, stopping or destroying are swallowed, so a screen that already
        // finished cannot mask the test's own outcome.
        screen?.let { runCatching { it.pause().stop().destroy() } }
        TestHost.reset()
        backend?.stop()
        // Removes the painted images and any rewritten holder file.
        dir.deleteRecursively()
    }

    /** What a host does: starts the SDK against [server], then FinOSeKYC.startEkyc opens the SDK's screen. */
    private fun start(flow: List<EkycFlow>, server: EkycBackendStub? = TestHost.startBackend(), sandbox: MockScenario? = null,
                      option: OptionConfig = OptionConfig(language = "en")): EKFinosActivity {
        // Kept so that tearDown can stop the backend.
        backend = server
        TestHost.initSdk(server)
        // Sandbox mode is switched on only when a scenario is given. The sandbox tests pair it
        // with server = null.
        sandbox?.let { FinOSeKYC.setSandboxMode(true, it) }
        // setup() drives the host Activity to resumed before startEkyc launches the SDK's screen
        // from it.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Both lambdas append to the lists in arrival order, pairing each event with its result or
        // error code.
        FinOSeKYC.startEkyc(
            EKYCConfigSDK(AppKeyConfig("test-app-key"), compulsoryFlow = flow, optionConfig = option),
            { e, r -> events += e to r }, { e, r -> errors += e to r }, host
        )
        // With a backend, this waits for background initialisation to finish, but stops early if
        // an error has already arrived. The assertion below then prints those errors.
        if (server != null) TestHost.awaitBackgroundSdkInit { errors.isNotEmpty() }
        // Robolectric records startActivity calls instead of launching them. nextStartedActivity
        // pops the recorded intent.
        val intent = shadowOf(host).nextStartedActivity
        assertNotNull("the SDK opened its screen; errors $errors", intent)
        assertEquals(EKFinosActivity::class.java.name, intent.component!!.className)
        // The recorded intent is replayed into a new controller and driven to resumed, so the SDK
        // screen receives the extras startEkyc put in the intent.
        screen = Robolectric.buildActivity(EKFinosActivity::class.java, intent).setup()
        return screen!!.get()
    }

    /**
     * Valid only between start() and the point where a test sets screen to null.
     */
    private val activity get() = screen!!.get()

    /**
     * Resolves resources through the SDK activity, so the expected texts are the strings its
     * screens show.
     */
    private fun text(id: Int) = activity.getString(id)

    /**
     * Walks the tree depth first, listing each parent before its children. For example, a
     * LinearLayout holding two TextViews yields [layout, first, second].
     */
    private fun views(v: View = activity.window.decorView): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * isShown also requires every ancestor to be visible, so text on screens that are hidden but
     * still attached never matches. The text must match exactly.
     */
    private fun shown(text: String): View? = views().firstOrNull { it.isShown && (it as? TextView)?.text?.toString() == text }

    /**
     * Used in failure messages and by doLiveness to read the current instruction.
     */
    private fun screenTexts() = views().filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString() }.filter { it.isNotBlank() }

    /**
     * Fails with [what], the visible texts and the errors if [done] does not turn true within
     * [seconds] (default 30).
     */
    private fun await(what: String, seconds: Long = 30, done: () -> Boolean) =
        assertTrue("$what; screen shows ${screenTexts()}, errors $errors", TestHost.idleUntil(seconds, done))

    private fun click(text: String) {
        // Waits until the view is shown and enabled. It then looks the view up again, because the
        // tree can change while waiting.
        await("'$text' on screen") { shown(text)?.isEnabled == true }
        shown(text)!!.performClick()
    }

    /** The value shown beside (or under) [label] in the same row. */
    private fun valueOf(label: String): String? = views().firstOrNull { it.isShown && (it as? TextView)?.text?.toString() == label }
        ?.let { ((it.parent as ViewGroup).getChildAt(1) as? TextView)?.text?.toString() }

    /**
     * Matches on contentDescription, for icon-only controls such as back. It does not wait, and
     * first() throws when nothing visible matches.
     */
    private fun clickDescribed(description: String) =
        views().first { it.isShown && it.contentDescription?.toString() == description }.performClick()

    /** A 360 x 740 camera picture drawn with the JDK: [draw] paints on a dark table. */
    private fun picture(name: String, draw: (BufferedImage) -> Unit): File {
        // TYPE_INT_RGB is used because the JPEG writer takes no alpha channel.
        val image = BufferedImage(360, 740, BufferedImage.TYPE_INT_RGB)
        // The whole frame is filled dark first, and that Graphics is disposed before [draw] opens
        // its own.
        image.createGraphics().apply { color = Color(40, 40, 48); fillRect(0, 0, 360, 740); dispose() }
        draw(image)
        // Files are named by role, so a retaken front overwrites the earlier front.jpg.
        return File(dir, name).also { ImageIO.write(image, "jpg", it) }
    }

    /** An ID card lying in the middle of the frame (inside the on-screen guide), with printed lines and, on the front, a photo. */
    private fun card(front: Boolean) = picture(if (front) "front.jpg" else "back.jpg") { image ->
        image.createGraphics().apply {
            // The card body spans x 50..310 and y 290..454.
            color = Color(205, 210, 215); fillRect(50, 290, 260, 164)
            color = Color(70, 70, 80)
            // Six 3-pixel lines, 22 pixels apart, run from y 310 to y 420. On the front they start
            // at x 140 to clear the portrait; on the back they start at x 70.
            for (i in 0 until 6) fillRect(if (front) 140 else 70, 310 + i * 22, 150, 3)
            // The portrait covers x 65..125 and y 320..400, the same box as cardFace.
            if (front) { color = Color(150, 140, 130); fillRect(65, 320, 60, 80) }
            dispose()
        }
    }

    /**
     * Reported while the front is in view: the box is exactly the painted portrait, with zero
     * pitch and yaw and no smile or eye values.
     */
    private val cardFace = Face(Rect(65, 320, 125, 400), 0f, 0f, null, null, null)
    /**
     * Matches the selfie oval painted in doLiveness: fillOval(90, 280, 180, 180) covers x 90..270
     * and y 280..460.
     */
    private val faceBox = Rect(90, 280, 270, 460)

    /** The user's face in front of the camera, as ML Kit reports it for the instruction shown. */
    private fun faceFor(instruction: String): Face {
        // Default pose: head straight, smile 0.1, both eyes 0.9. Each instruction changes only the
        // values it asks for. Face takes (box, pitch, yaw, smile, left, right) in that order.
        fun face(yaw: Float = 0f, pitch: Float = 0f, smile: Float = 0.1f, left: Float = 0.9f, right: Float = 0.9f) =
            Face(faceBox, pitch, yaw, smile, left, right)
        // Matched against the localized instruction text. The empty string and any unknown text
        // give the default pose. For example, the "left" instruction gives yaw -30.
        return when (instruction) {
            text(R.string.ek_liveness_action_left) -> face(yaw = -30f)
            text(R.string.ek_liveness_action_right) -> face(yaw = 30f)
            text(R.string.ek_liveness_action_up) -> face(pitch = 25f)
            text(R.string.ek_liveness_action_down) -> face(pitch = -25f)
            text(R.string.ek_liveness_action_smile) -> face(smile = 0.95f)
            text(R.string.ek_liveness_action_blink) -> face(left = 0.05f, right = 0.05f)
            // Wink left keeps the left value at 0.9 and drops the right to 0.05; wink right is the
            // reverse.
            text(R.string.ek_liveness_action_wink_left) -> face(left = 0.9f, right = 0.05f)
            text(R.string.ek_liveness_action_wink_right) -> face(left = 0.05f, right = 0.9f)
            else -> face()
        }
    }

    /** The front then the back of the card in front of the back camera, up to the review screen. */
    private fun captureCard() {
        // The frame is supplied only once the front screen is up.
        await("front capture shown") { shown(text(R.string.ek_capture_front_title)) != null }
        // The front frame is reported with a face at the portrait's position.
        StubFaces.setFaces(cardFace)
        StubCamera.setImage(card(front = true))
        // The back title appearing shows that the front frame was taken.
        await("back capture shown after the front photo") { shown(text(R.string.ek_capture_back_title)) != null }
        // Faces are cleared before the back frame. The rejected-front test shows that a reported
        // portrait keeps the back capture waiting.
        StubFaces.setFaces()
        StubCamera.setImage(card(front = false))
    }

    /** Follows the liveness instructions until the selfie is taken. */
    private fun doLiveness(done: () -> Boolean) {
        // One selfie frame serves every action; only the reported Face changes between polls.
        StubCamera.setImage(picture("selfie.jpg") { it.createGraphics().apply { color = Color(200, 160, 140); fillOval(90, 280, 180, 180); dispose() } })
        // Instruction texts are resolved once, so each poll only compares strings.
        val actions = listOf(R.string.ek_liveness_action_left, R.string.ek_liveness_action_right, R.string.ek_liveness_action_up,
            R.string.ek_liveness_action_down, R.string.ek_liveness_action_smile, R.string.ek_liveness_action_blink,
            R.string.ek_liveness_action_wink_left, R.string.ek_liveness_action_wink_right).map { text(it) }
        await("liveness finished") {
            // Each poll reports the face for whichever instruction is shown, so the order the
            // screen picks does not matter. With no instruction shown, the default pose is
            // reported.
            StubFaces.setFaces(faceFor(screenTexts().firstOrNull { it in actions } ?: ""))
            done()
        }
    }

    /**
     * Matches the overlay by simple class name, and counts only VISIBLE, not INVISIBLE or GONE.
     */
    private fun loadingShown() = views().any { it.javaClass.simpleName == "EKLoadingOverlay" && it.visibility == View.VISIBLE }

    private fun presentChip() {
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity))
        // The tag is dispatched only after the sheet has put the adapter into reader mode.
        await("the sheet waits for the card") { adapter.isInReaderMode }
        adapter.dispatchTagDiscovered(ShadowChipIsoDep.newTag())
    }

    @Test
    fun fullFlowEndsWithOcrNfcLivenessAndFaceData() {
        // The chip is built from the same holder file, so the chip data matches the OCR data.
        ShadowChipIsoDep.setChip(Chip.of(TestHost.holder))
        start(listOf(EkycFlow.ocr, EkycFlow.nfc, EkycFlow.liveness),
            option = OptionConfig(language = "en", isCheckC06 = true, showWelcomeScreen = true, showResultScreens = true))
        // Only the start event has arrived; the end event comes only on Done.
        assertEquals(listOf(EKYCEvent.SDK_START_SUCCESS), events.map { it.first })
        click(text(R.string.ek_welcome_start))

        captureCard()
        // The review screen shows the id number read from the front.
        await("review shows the holder's id number") { shown(holder.get("idNumber")) != null }
        click(text(R.string.ek_ocr_review_confirm))

        click(text(R.string.ek_nfc_intro_start))
        presentChip()
        click(text(R.string.ek_liveness_intro_start))
        // Stops on the success title or on any error. The next line then asserts that no error
        // came.
        doLiveness { shown(text(R.string.ek_success_title)) != null || errors.isNotEmpty() }

        // The success screen: who was verified and the verdicts of the checks.
        assertEquals(emptyList<Any>(), errors)
        assertEquals(holder.get("fullName"), valueOf(text(R.string.ek_ocr_field_name)))
        assertEquals(holder.get("idNumber"), valueOf(text(R.string.ek_ocr_field_id)))
        assertEquals(text(R.string.ek_success_value_passed), valueOf(text(R.string.ek_success_label_liveness)))
        // Face similarity is shown as a whole percentage, such as "87%".
        assertTrue(valueOf(text(R.string.ek_success_label_face))!!.matches(Regex("\\d+%")))
        assertEquals(text(R.string.ek_success_value_verified), valueOf(text(R.string.ek_success_label_nfc)))

        // The summary of what the session did, then Done hands the result to the host.
        click(text(R.string.ek_success_view_summary))
        await("summary shown") { shown(text(R.string.ek_summary_title)) != null }
        val verified = text(R.string.ek_success_value_verified)
        // Summary section headers are shown upper-cased, so the labels are upper-cased to match.
        assertEquals(verified, valueOf(text(R.string.ek_summary_section_ocr).uppercase()))
        assertEquals(verified, valueOf(text(R.string.ek_summary_section_nfc).uppercase()))
        // DG1, DG2 and SOD are each marked with a check.
        listOf(R.string.ek_summary_dg1, R.string.ek_summary_dg2, R.string.ek_summary_sod).forEach { assertEquals("✓", valueOf(text(it))) }
        assertTrue(screenTexts().containsAll(listOf(holder.get("idNumber"), holder.get("fullName"))))
        // Summary values carry two spaces and a check after the value, for example "87%  ✓".
        assertTrue(valueOf(text(R.string.ek_success_label_face))!!.matches(Regex("\\d+%  ✓")))
        assertEquals("${text(R.string.ek_success_value_passed)}  ✓", valueOf(text(R.string.ek_success_label_liveness)))
        // Still no end event while the summary is open.
        assertEquals(listOf(EKYCEvent.SDK_START_SUCCESS), events.map { it.first })
        click(text(R.string.ek_success_done))

        assertEquals(emptyList<Any>(), errors)
        assertEquals(listOf(EKYCEvent.SDK_START_SUCCESS, EKYCEvent.SDK_END_SUCCESS), events.map { it.first })
        assertTrue(activity.isFinishing)
        // The end event carries the full SDKEkycResult.
        val result = events.last().second!!
        val ocr = result.ocrResponse!!.result!!.details!!
        // OCR details come front first, then back.
        assertEquals(listOf("cccd_chip_front", "cccd_chip_back"), ocr.map { it.type })
        assertEquals(holder.get("idNumber"), ocr[0].fieldsExtracted!!.idNumber!!.value)
        // The back's id number comes from its parsed MRZ.
        assertEquals(holder.get("idNumber"), ocr[1].fieldsExtracted!!.mrzString!!.idNumber)
        // nfcResponse is a JSON string, decoded with the lenient decoder.
        val nfc = lenient.decodeFromString(NFCData.serializer(), result.nfcResponse!!)
        assertEquals(holder.get("fullName"), nfc.name)
        assertEquals(holder.get("idNumber"), nfc.cardNumber)
        assertEquals(true, result.checkC06Response!!.result!!.verified)
        assertEquals("yes", result.checkFaceResponse!!.result!!.match)
        assertEquals("yes", result.checkLivenessResponse!!.result!!.details!!.liveFace!!.value)
    }

    @Test
    fun livenessFirstGoesOnToTheCardThenEnds() {
        start(listOf(EkycFlow.liveness, EkycFlow.ocr))
        click(text(R.string.ek_liveness_intro_start))
        // Also stops once more events or an error arrive, so a flow that ended early fails at the
        // next assertion instead of waiting 30 seconds.
        doLiveness { shown(text(R.string.ek_capture_front_title)) != null || events.size > 1 || errors.isNotEmpty() }
        assertEquals(listOf(EKYCEvent.SDK_START_SUCCESS), events.map { it.first })

        captureCard()
        click(text(R.string.ek_ocr_review_confirm))
        // Liveness already ran first, so confirming the review ends the flow.
        await("the flow ends without a second liveness") { events.size > 1 || errors.isNotEmpty() }
        assertEquals(listOf(EKYCEvent.SDK_START_SUCCESS, EKYCEvent.SDK_END_SUCCESS), events.map { it.first })
        assertEquals("yes", events.last().second!!.checkLivenessResponse!!.result!!.details!!.liveFace!!.value)
        // Two OCR details: front and back.
        assertEquals(2, events.last().second!!.ocrResponse!!.result!!.details!!.size)
    }

    @Test
    fun selfieChecksEndingInTheBackgroundShowTheSuccessScreenOnReturn() {
        start(listOf(EkycFlow.liveness), option = OptionConfig(language = "en", showResultScreens = true))
        click(text(R.string.ek_liveness_intro_start))
        // Stops as soon as the loading overlay shows, which is while the selfie is being checked.
        doLiveness { loadingShown() }
        // The user leaves the app while the selfie is checked.
        screen!!.pause().stop()
        // Waits while stopped: either the overlay goes away or an error arrives.
        await("the checks answered") { !loadingShown() || errors.isNotEmpty() }
        screen!!.start().resume()
        // Shows the screen is displayed once the activity returns, even though the checks ended
        // while it was stopped.
        await("success screen on return") { shown(text(R.string.ek_success_title)) != null }
        assertEquals(emptyList<Any>(), errors)
    }

    @Test
    fun backOnTheSuccessScreenSendsTheWholeResult() {
        ShadowChipIsoDep.setChip(Chip.of(TestHost.holder))
        start(listOf(EkycFlow.ocr, EkycFlow.nfc), option = OptionConfig(language = "en", isCheckC06 = true, showResultScreens = true))
        captureCard()
        click(text(R.string.ek_ocr_review_confirm))
        click(text(R.string.ek_nfc_intro_start))
        presentChip()
        await("success screen") { shown(text(R.string.ek_success_title)) != null }
        // Back on the success screen counts as completion: it sends SDK_END_SUCCESS with the whole
        // result. Back on the first screen instead reports USER_CANCEL.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(listOf(EKYCEvent.SDK_START_SUCCESS, EKYCEvent.SDK_END_SUCCESS), events.map { it.first })
        assertEquals(true, events.last().second!!.checkC06Response!!.result!!.verified)
        assertNotNull(events.last().second!!.nfcResponse)
    }

    @Test
    fun sandboxSucceedsWithMockDataAndFailsWithItsScenario() {
        // No backend and no clicks: in sandbox mode the result comes from the scenario's mock data
        // alone.
        start(listOf(EkycFlow.ocr, EkycFlow.nfc, EkycFlow.liveness), server = null, sandbox = MockScenario.successFullNfc)
        // Exactly two events: start and end.
        await("sandbox result") { events.size == 2 }
        val mock = events[1].second!!
        assertEquals(EKYCEvent.SDK_END_SUCCESS, events[1].first)
        assertEquals(2, mock.ocrResponse!!.result!!.details!!.size)
        assertNotNull(mock.nfcResponse)
        assertNotNull(mock.checkLivenessResponse!!.result)
        assertNotNull(mock.checkFaceResponse!!.result)
        assertTrue(activity.isFinishing)
        // Destroyed here and set to null, so that tearDown skips it. The errors check after
        // destroy shows that destroying a finished screen adds nothing.
        screen!!.pause().stop().destroy()
        screen = null
        assertEquals(emptyList<Any>(), errors)

        // Only events are cleared; errors is known to be empty. The second start reuses the same
        // TestHost.
        events.clear()
        start(listOf(EkycFlow.ocr, EkycFlow.nfc, EkycFlow.liveness), server = null, sandbox = MockScenario.failedLivenessSpoof)
        await("sandbox failure") { errors.isNotEmpty() }
        // The failedLivenessSpoof scenario reports LIVENESS_ERROR with LIVENESS_FAIL.
        assertEquals(listOf(EKYCErrorEvent.LIVENESS_ERROR to EKYCErrorResult.LIVENESS_FAIL), errors)
        assertTrue(activity.isFinishing)
        screen!!.pause().stop().destroy()
        screen = null
        // Destroying after the failure adds no second report.
        assertEquals("sent once, no cancel on destroy", 1, errors.size)
        assertEquals(listOf(EKYCEvent.SDK_START_SUCCESS), events.map { it.first })
    }

    @Test
    fun rejectedFrontIsShownInlineAndRetaken() {
        // The holder's card has expired, so the OCR of its front is rejected.
        val expired = File(dir, "expired.json").apply {
            // Rewrites every dateOfExpiry value, allowing spaces after the colon, to a past date.
            // The backend then answers the front's OCR with OCR_ID_CARD_EXPIRED.
            writeText(TestHost.holder.toFile().readText().replace(Regex("\"dateOfExpiry\": *\"[^\"]*\""), "\"dateOfExpiry\": \"01/01/2020\""))
        }
        // A separate backend reads the rewritten file. It is started here, because start() takes
        // the server as given.
        start(listOf(EkycFlow.ocr), server = EkycBackendStub(expired.toPath()).apply { start() })
        await("front capture shown") { shown(text(R.string.ek_capture_front_title)) != null }
        StubFaces.setFaces(cardFace)
        StubCamera.setImage(card(front = true))
        // The user has not turned the card over yet (its portrait keeps the back capture waiting).
        await("back capture tells of the rejected front") {
            shown(text(R.string.ek_capture_back_title)) != null &&
                screenTexts().any { it.contains(EKYCErrorResult.OCR_ID_CARD_EXPIRED.code) }
        }
        // The icon-only back control returns to the front capture.
        clickDescribed(text(R.string.ek_common_back))

        // The rejected title is a format string filled with the error's message.
        val title = text(R.string.ek_capture_front_rejected_title).format(EKYCErrorResult.OCR_ID_CARD_EXPIRED.message)
        await("inline rejection on the front capture") {
            shown(text(R.string.ek_capture_front_title)) != null && shown(title) != null &&
                shown(EKYCErrorResult.OCR_ID_CARD_EXPIRED.code) != null
        }
        // An inline rejection is not reported to the host.
        assertEquals(emptyList<Any>(), errors)
        // Retake removes the rejection title at once; the assertion below does not wait.
        click(text(R.string.ek_ocr_review_retake))
        assertTrue(shown(title) == null)
        await("the retaken front leads to the back again") { shown(text(R.string.ek_capture_back_title)) != null }
        // Still no end event; the flow only went back to the back capture.
        assertEquals(listOf(EKYCEvent.SDK_START_SUCCESS), events.map { it.first })
    }

    @Test
    fun failureScreenRetriesTheStageAndCloseReportsTheFailure() {
        start(listOf(EkycFlow.liveness))
        val timeUp = text(R.string.ek_liveness_timeout)
        // Two rounds: the first retries, the second closes. A retry must not count against the
        // later report.
        for (attempt in 1..2) {
            click(text(R.string.ek_liveness_intro_start))
            await("liveness capture shown") { shown(text(R.string.ek_liveness_face_none)) != null }
            // Nobody in front of the camera until the time is up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
            await("failure screen") { shown(timeUp) != null && shown(text(R.string.ek_failure_retry)) != null }
            if (attempt == 1) {
                click(text(R.string.ek_failure_retry))
                // Retry returns to the liveness intro, not straight to the capture, and reports
                // nothing.
                await("back at the liveness intro") { shown(text(R.string.ek_liveness_intro_start)) != null }
                assertEquals(emptyList<Any>(), errors)
            }
        }
        click(text(R.string.ek_failure_close))
        // Close reports exactly one LIVENESS_ERROR, with code LIVENESS_TIMEOUT.
        assertEquals(listOf(EKYCErrorEvent.LIVENESS_ERROR), errors.map { it.first })
        assertEquals("LIVENESS_TIMEOUT", errors[0].second.code)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backOnTheFirstScreenCancels() {
        start(listOf(EkycFlow.ocr, EkycFlow.nfc, EkycFlow.liveness))
        await("front capture shown") { shown(text(R.string.ek_capture_front_title)) != null }
        // Back on the first screen cancels the whole flow: a single USER_CANCEL.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(listOf(EKYCErrorEvent.USER_CANCEL to EKYCErrorResult.USER_CANCEL), errors)
        assertTrue(activity.isFinishing)
        screen!!.pause().stop().destroy()
        screen = null
        // Destroying the finished screen does not report again.
        assertEquals(1, errors.size)
        assertEquals(listOf(EKYCEvent.SDK_START_SUCCESS), events.map { it.first })
    }
}
