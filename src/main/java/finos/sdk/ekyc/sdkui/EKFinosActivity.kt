package finos.sdk.ekyc.sdkui

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import finos.sdk.c06.FinOSeKYCC06
import finos.sdk.core.constant.GeneratedDevConfig
import finos.sdk.core.constant.SDKFinOS
import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.define.EKYCEvent
import finos.sdk.core.define.EkycFlow
import finos.sdk.core.define.MockScenario
import finos.sdk.core.define.SDKApiCode
import finos.sdk.core.gateway.EkycSandboxMock
import finos.sdk.core.model.response.CheckOcrResponse
import finos.sdk.core.model.response.CommonField
import finos.sdk.core.model.response.SDKEkycResult
import finos.sdk.core.model.response.SDKTransactionResponse
import finos.sdk.core.model.response.nfc.NFCData
import finos.sdk.core.model.sdk.config.C06Config
import finos.sdk.core.model.sdk.config.EKYCConfigSDK
import finos.sdk.core.model.sdk.config.FaceServiceConfig
import finos.sdk.core.model.sdk.config.LivenessConfig
import finos.sdk.core.model.sdk.config.OcrConfig
import finos.sdk.core.utils.EKLog
import finos.sdk.core.utils.FileUtils
import finos.sdk.core.utils.ImageUtils
import finos.sdk.core.utils.NfcHelper
import finos.sdk.ekyc.FinOSeKYC
import finos.sdk.ekyc.R
import finos.sdk.ekyc.sdkui.ui.finos.components.EKLoadingOverlay
import finos.sdk.ekyc.sdkui.ui.finos.design.ThemeColors
import finos.sdk.ekyc.sdkui.ui.finos.screens.liveness.EKLivenessIntroFragment
import finos.sdk.ekyc.sdkui.ui.finos.screens.nfc.EKNFCBottomSheet
import finos.sdk.ekyc.sdkui.ui.finos.screens.nfc.EKNFCIntroFragment
import finos.sdk.ekyc.sdkui.ui.finos.screens.ocr.EKOCRReviewFragment
import finos.sdk.ekyc.sdkui.ui.finos.screens.result.EKFailureFragment
import finos.sdk.ekyc.sdkui.ui.finos.screens.result.EKSuccessFragment
import finos.sdk.ekyc.sdkui.ui.finos.screens.result.EKVerificationSummaryFragment
import finos.sdk.ekyc.sdkui.ui.finos.screens.welcome.EKWelcomeFragment
import finos.sdk.faceservice.FinOSeKYCFaceService
import finos.sdk.liveness.FinOSeKYCLiveness
import finos.sdk.nfc.FinOSeKYCNfc
import finos.sdk.obfuscated.ekyc.BackPressCallback
import finos.sdk.obfuscated.ekyc.CaptureSide
import finos.sdk.obfuscated.ekyc.CardCaptureFragment
import finos.sdk.obfuscated.ekyc.EkycTransactionViewModel
import finos.sdk.obfuscated.ekyc.LivenessCaptureFragment
import finos.sdk.obfuscated.ekyc.NfcChipStatus
import finos.sdk.obfuscated.ekyc.ScanState
import finos.sdk.obfuscated.ekyc.VerificationSummaryData
import finos.sdk.ocr.FinOSeKYCOcr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.json.JSONObject
import org.koin.java.KoinJavaComponent
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Main host activity. Every screen is a [Fragment] in ONE
 * `supportFragmentManager`.
 */
class EKFinosActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "EKFinosActivity"
        private const val SUMMARY_FETCH_MAX_RETRIES = 2
        private const val SUMMARY_FETCH_RETRY_DELAY_MS = 700L
        /**
         * Summary payloads can carry extra or loosely formatted fields, so both are tolerated.
         */
        private val summaryJson = Json {
            ignoreUnknownKeys = true
            isLenient = true
        }
    }

    private val mainViewModel: EkycTransactionViewModel by KoinJavaComponent.inject(EkycTransactionViewModel::class.java)


    /**
     * Set in onCreate before any fragment is pushed.
     */
    private var containerId: Int = View.NO_ID

    private fun flowHasNfc(): Boolean =
        SDKFinOS.ekycConfigSDK.effectiveFlow.contains(EkycFlow.nfc)

    private var loadingOverlay: EKLoadingOverlay? = null

    private var frontFile: File? = null
    private var backFile: File? = null
    private var frontThumbnail: Bitmap? = null
    private var backThumbnail: Bitmap? = null
    private var selfieThumbnail: Bitmap? = null

    private var captureFragment: CardCaptureFragment? = null

    private var frontCaptureFragment: CardCaptureFragment? = null

    private var isFinalResultSent = false

    private var lastFailure: Pair<EKYCErrorEvent, EKYCErrorResult>? = null

    private var ocrFrontFields: CheckOcrResponse.OcrCheckResult.Detail.FieldsExtracted? = null
    private var ocrBackFields: CheckOcrResponse.OcrCheckResult.Detail.FieldsExtracted? = null

    private var frontOcrResult: CheckOcrResponse? = null

    private var backOcrResult: CheckOcrResponse? = null



    /**
     * True once the flow has run to completion (success screen reached, or the
     * sandbox success result sent).
     *
     * [cancel] uses it: a backout before completion sends the last failure (or
     * USER_CANCEL); a backout after completion sends the aggregated
     * SDK_END_SUCCESS payload instead.
     */
    private var isFlowCompleted = false

    private var ocrFields: List<Triple<String, String, Boolean>> = emptyList()


    private var nfcResultJson: String? = null

    private var nfcSignatureVerified = false

    private var selfieFile: File? = null

    private var livenessResult: SDKEkycResult? = null

    private var faceResult: SDKEkycResult? = null

    /**
     * ID-side image used for the face comparison: the NFC DG2 portrait when one
     * could be extracted, otherwise the OCR front-card photo.
     */
    private var faceIdImagePath: String? = null

    // Per-stage in-flight state. A stage is IDLE until started, PENDING while its
    // async SDK call runs, OK once that call succeeds and FAILED if it fails.
    // Every async OCR / C06 / liveness / face callback captures its stage's
    // generation counter at start and is dropped when the counter has moved on.
    private var frontOcrState = ScanState.IDLE
    private var backOcrState = ScanState.IDLE
    // OCR generation; an async OCR callback captures this and bails on mismatch so a
    // late success can't commit / navigate for a card the user re-selected.
    private var ocrGeneration = 0
    // Back-capture fragment, held so OCR warnings can be surfaced on the back-capture screen.
    private var backCaptureFragment: CardCaptureFragment? = null
    private var ocrReviewFragment: EKOCRReviewFragment? = null

    private var c06State = ScanState.IDLE
    private var c06Failure: Pair<EKYCErrorEvent, EKYCErrorResult>? = null
    private var c06Result: SDKEkycResult? = null
    private var pendingCompleteAfterC06 = false
    private var nfcGeneration = 0

    private var livenessState = ScanState.IDLE
    private var faceState = ScanState.IDLE
    private val selfieStagePassed get() = livenessState == ScanState.OK && faceState == ScanState.OK
    private var faceFailure: Pair<EKYCErrorEvent, EKYCErrorResult>? = null
    // Selfie/face generation; late liveness/face callbacks drop on mismatch.
    private var selfieGeneration = 0

    /**
     * Reset to zero when a stage succeeds (OCR, NFC, Liveness) and cleared on returnToWelcome.
     */
    private val retryCounts = mutableMapOf<String, Int>()
    val handler = Handler(Looper.getMainLooper())

    // Single owner of the Android "back" command.
    private val backCallback = BackPressCallback(this)

    // OCR warning (true = back side) that arrived while the fragment state was saved;
    // surfaced in onResume.
    private var deferredOcrFailure: Pair<Boolean, EKYCErrorResult>? = null

    // -----------------------------------------------------------------------
    // GENERIC BACK HANDLING — everything runs through fragments.
    //
    // Rule: every step pushes a Fragment into a single `supportFragmentManager`.
    // Back is Fragment-back-stack back. The activity's only job is to:
    //   1. let capture / review fragments decide their OWN back behaviour, and
    //   2. pop the last Fragment off the back stack, or finish the SDK if the
    //      stack is empty.
    // -----------------------------------------------------------------------

    /** Single entry point for the hardware/system back button. */
    fun handleBack() {
        val current = supportFragmentManager.findFragmentById(containerId)
        when (current) {
            is CardCaptureFragment -> {
                // A capture screen with a done callback handles back itself, for example the back
                // capture surfacing a parked front failure.
                val done = current.doneCallback
                if (done != null) {
                    done.invoke()
                    return
                }
            }
            is EKOCRReviewFragment -> {
                val onBack = current.onBack
                if (onBack != null) {
                    onBack.invoke()
                    return
                }
            }
        }

        // With an empty back stack the current screen is the root, so back ends the session.
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            cancel()
        }
    }

    private fun startFlow() {
        if (GeneratedDevConfig.enableSandboxMode) {
            runSandboxSimulation()
            return
        }
        // The welcome screen is optional. Host apps can set
        // showWelcomeScreen=false and jump straight into the KYC pipeline.
        val showWelcome = SDKFinOS.ekycConfigSDK.optionConfig?.showWelcomeScreen == true
        if (showWelcome) {
            val welcomeFragment = EKWelcomeFragment()
            welcomeFragment.onStart = { navigateToFirstStep() }
            welcomeFragment.onBack = { cancel() }
            // The welcome screen is never on the back stack. Back from it cancels the session.
            pushFragment(welcomeFragment, addToBackStack = false)
        } else {
            navigateToFirstStep()
        }
    }

    /**
     * MOCK THE ENTIRE FLOW FOR ALL SCENARIOS IN SANDBOX MODE
     */
    private fun runSandboxSimulation() {
        val scenario = GeneratedDevConfig.mockScenario
        showLoading("Đang chạy kiểm thử Sandbox (${scenario.name})...")
        // The simulated outcome is delivered after 1.5 s on the main thread.
        handler.postDelayed({
            hideLoading()
            when (scenario) {
                MockScenario.failedExpiredId -> {
                    // Marking the result sent before finish() stops onDestroy from also sending a
                    // cancel.
                    isFinalResultSent = true
                    val expiredErr = EKYCErrorResult.OCR_ID_CARD_EXPIRED
                    lastFailure = Pair(EKYCErrorEvent.OCR_ERROR, expiredErr)
                    FinOSeKYC.sendErrorResult(EKYCErrorEvent.OCR_ERROR, expiredErr)
                    finish()
                }
                MockScenario.failedLivenessSpoof -> {
                    isFinalResultSent = true
                    val spoofErr = EKYCErrorResult.LIVENESS_FAIL
                    lastFailure = Pair(EKYCErrorEvent.LIVENESS_ERROR, spoofErr)
                    FinOSeKYC.sendErrorResult(EKYCErrorEvent.LIVENESS_ERROR, spoofErr)
                    finish()
                }
                MockScenario.failedNfcChipTampered -> {
                    isFinalResultSent = true
                    val nfcErr = EKYCErrorResult.NFC_MUTUAL_AUTH_FAILED
                    lastFailure = Pair(EKYCErrorEvent.NFC_ERROR, nfcErr)
                    FinOSeKYC.sendErrorResult(EKYCErrorEvent.NFC_ERROR, nfcErr)
                    finish()
                }
                else -> {
                    // Every other scenario reports success with mock data for each section.
                    // sendResult() marks the result sent itself.
                    isFlowCompleted = true
                    frontOcrResult = EkycSandboxMock.getMockOcr("front", scenario)
                    backOcrResult = EkycSandboxMock.getMockOcr("back", scenario)
                    nfcResultJson = EkycSandboxMock.getMockNfcJson(scenario)
                    livenessResult = SDKEkycResult(
                        checkLivenessResponse = EkycSandboxMock.getMockLiveness(scenario)
                    )
                    faceResult = SDKEkycResult(
                        checkFaceResponse = EkycSandboxMock.getMockFaceCompare(scenario)
                    )
                    sendResult()
                    finish()
                }
            }
        }, 1500)
    }

    private fun navigateToFirstStep() {
        val showWelcome =
            SDKFinOS.ekycConfigSDK.optionConfig?.showWelcomeScreen == true
        val flow = SDKFinOS.ekycConfigSDK.effectiveFlow

        val firstFlow = flow.firstOrNull()

        when (firstFlow) {
            // With the welcome screen shown, the first step goes on the back stack so back returns
            // to welcome. Otherwise the first step is the root.
            EkycFlow.ocr -> showFrontCapture(addToBackStack = showWelcome)
            EkycFlow.nfc -> showNFCIntro(addToBackStack = showWelcome)
            EkycFlow.liveness -> showLivenessIntro(addToBackStack = showWelcome)
            else -> {
                EKLog.w(TAG, "No valid first step in flow: $flow")
                finish()
            }
        }
    }

    private fun showFrontCapture(addToBackStack: Boolean = true) {
        // A fresh front capture resets the whole OCR session: generation bump
        // drops in-flight callbacks, and any earlier card's files/thumbnails/state
        // (including its parked front-OCR failure) are cleared.
        invalidateOcr()
        val cardCaptureFragment = CardCaptureFragment()
        cardCaptureFragment.captureWhenGood = CaptureSide.FRONT

        cardCaptureFragment.photoCallback = { file ->
            FileUtils.deleteSafely(frontFile)
            frontFile = file
            frontThumbnail = loadThumbnail(file)
            startFrontOcr(file)
            if (frontOcrState != ScanState.FAILED) {
                // A back photo already held is verified again instead of being captured anew.
                if (backFile != null) {
                    runBackOcrVerification()
                } else {
                    showBackCapture()
                }
            }
        }

        cardCaptureFragment.doneCallback = {
            popBack()
        }

        cardCaptureFragment.errorCallback = { errorResult ->
            showFailure(EKYCErrorEvent.SDK_START_ERROR, errorResult, "CAPTURE")
        }

        frontCaptureFragment = cardCaptureFragment
        captureFragment = cardCaptureFragment

        pushFragment(cardCaptureFragment, addToBackStack, tag = "FrontCapture")
    }

    private fun showBackCapture() {
        val cardCaptureFragment = CardCaptureFragment()
        cardCaptureFragment.captureWhenGood = CaptureSide.BACK

        cardCaptureFragment.photoCallback = { file ->
            FileUtils.deleteSafely(backFile)
            backFile = file
            backThumbnail = loadThumbnail(file)
            runBackOcrVerification()
        }

        cardCaptureFragment.doneCallback = {
            // A front-side OCR failure parked while on the back-capture screen is
            // surfaced now, on leaving it.
            val parked = parkedFrontOcrFailure
            if (parked != null) {
                parkedFrontOcrFailure = null
                showFailure(parked.first, parked.second, "OCR", null, "front")
            } else {
                // Plain Done → leave back capture and return to a ready front-capture
                // screen. invalidateOcr() drops any still-running OCR callbacks.
                invalidateOcr()
                // Front capture becomes current again and is reset before the back capture is
                // popped.
                captureFragment = frontCaptureFragment
                captureFragment?.resetState()
                popBack()
            }
        }

        cardCaptureFragment.errorCallback = { errorResult ->
            showFailure(EKYCErrorEvent.SDK_START_ERROR, errorResult, "CAPTURE")
        }

        backCaptureFragment = cardCaptureFragment
        captureFragment = cardCaptureFragment

        pushFragment(cardCaptureFragment, addToBackStack = true, tag = "BackCapture")
    }

    // Resets the whole OCR session: bumps the generation, clears pending/parked work,
    // both side states, back results and the captured front/back files and thumbnails.
    private fun invalidateOcr() {
        ocrGeneration++
        pendingBackOcr = null
        parkedFrontOcrFailure = null
        frontOcrState = ScanState.IDLE
        backOcrState = ScanState.IDLE
        ocrReviewFragment = null
        ocrBackFields = null
        backOcrResult = null
        FileUtils.deleteSafely(frontFile)
        frontFile = null
        frontThumbnail = null
        FileUtils.deleteSafely(backFile)
        backFile = null
        backThumbnail = null
    }

    // Like [invalidateOcr] but for a front-side failure: drops in-flight OCR callbacks
    // and the back results, marks the front as FAILED and keeps the captured files.
    private fun invalidateFrontOcr() {
        ocrGeneration++
        pendingBackOcr = null
        parkedFrontOcrFailure = null
        frontOcrState = ScanState.FAILED
        backOcrState = ScanState.IDLE
        ocrReviewFragment = null
        ocrBackFields = null
        backOcrResult = null
    }

    /**
     * Start OCR verification of the FRONT photo in background.
     * A back photo captured while this runs is verified once the front succeeds.
     */
    private fun startFrontOcr(front: File) {
        // Every new front attempt gets its own generation. A pending back run and a parked failure
        // from the previous attempt are discarded first.
        ocrGeneration++
        val gen = ocrGeneration
        pendingBackOcr = null
        parkedFrontOcrFailure = null
        frontOcrState = ScanState.PENDING
        backOcrState = ScanState.IDLE
        verifyOcr(front, "front", gen, onSuccess = {
            frontOcrState = ScanState.OK
            // If the user already captured the back while front OCR was running,
            // verify the back photo now (front is known-good).
            pendingBackOcr?.let { run -> pendingBackOcr = null; run.invoke() }
        }, onFailure = { event, err ->
            frontOcrState = ScanState.FAILED
            pendingBackOcr = null
            onFrontOcrFailed(event, err)
        })
    }

    /**
     * If the user is already on the back-capture screen (no back photo yet), keep
     * them there: park the failure and show a "front card rejected" notice on the
     * back-capture view. Otherwise route to the failure handling.
     */
    private fun onFrontOcrFailed(event: EKYCErrorEvent, err: EKYCErrorResult) {
        val backFrag = backCaptureFragment
        // The failure is parked only while the back-capture fragment is attached, is the current
        // capture screen, and has no back photo yet. Otherwise it goes straight to showFailure.
        val aimingAtBack = backFrag != null && backFrag.isAdded && backFrag.view != null &&
            captureFragment === backFrag && backFile == null
        EKLog.d(TAG, "front OCR rejected (code=${err.code}) — aimingBack=$aimingAtBack")
        if (aimingAtBack && backFrag != null) {
            parkedFrontOcrFailure = Pair(event, err)
            val reason = err.message.ifEmpty { ThemeColors.getThemeString(this,R.string.ek_capture_wrong_front) }
            val code = err.code.ifEmpty { "OCR_ERROR" }
            // The notice string takes two format arguments: the reason (or a themed fallback when
            // the message is empty), then the code (or "OCR_ERROR" when empty).
            backFrag.hintText = ThemeColors.getThemeString(this,R.string.ek_capture_front_rejected_notice).format(reason, code)
            backFrag.refreshUi()
        } else {
            showFailure(event, err, "OCR", ocrSide = "front")
        }
    }

    /**
     * Returns to the capture screen of the rejected side and shows the rejection
     * message there so the user can retake.
     */
    private fun surfaceOcrWarning(isBack: Boolean, errorResult: EKYCErrorResult) {
        val target = if (isBack) popToBackCaptureScreen() else popToFrontCaptureScreen()
        captureFragment = target
        val fallback = ThemeColors.getThemeString(
            this,
            if (isBack) R.string.ek_capture_blurry_back else R.string.ek_capture_wrong_front
        )
        val reason = errorResult.message.ifEmpty { fallback }
        val title = ThemeColors.getThemeString(
            this,
            if (isBack) R.string.ek_capture_back_rejected_title else R.string.ek_capture_front_rejected_title
        ).format(reason)
        target?.showError(title, errorResult.code)
    }

    private var pendingBackOcr: (() -> Unit)? = null

    // Front OCR failure parked while the user is on the BACK capture screen; it is
    // surfaced when the user leaves back capture or when back verification starts.
    private var parkedFrontOcrFailure: Pair<EKYCErrorEvent, EKYCErrorResult>? = null

    /**
     * Decide what to do with the captured BACK photo:
     *  - no back photo → show the review from the front result.
     *  - front PENDING → queue back OCR; it runs in [startFrontOcr]'s `onSuccess`.
     *  - front FAILED → surface the parked front failure, or reset back capture.
     *  - front OK / IDLE → show the review and verify the back photo.
     */
    private fun runBackOcrVerification() {
        val back = this.backFile
        if (back == null) {
            EKLog.d(TAG, "No back file → review without back verification")
            showRealOcrReview()
            return
        }
        when (frontOcrState) {
            // Only the latest queued back run is kept. It re-enters this method, so the front
            // state is checked again when it fires.
            ScanState.PENDING -> pendingBackOcr = { runBackOcrVerification() }
            ScanState.FAILED -> {
                val parked = parkedFrontOcrFailure
                parkedFrontOcrFailure = null
                if (parked != null) {
                    showFailure(parked.first, parked.second, "OCR", ocrSide = "front")
                } else {
                    // A front FAILED with nothing parked means the failure was already shown. The
                    // back capture is only reset so the user can shoot again.
                    backCaptureFragment?.resetState()
                }
            }
            ScanState.OK, ScanState.IDLE -> {
                // False means the failure screen was already pushed. The back photo is then not
                // sent for OCR.
                if (!showRealOcrReview()) return
                val gen = ocrGeneration
                backOcrState = ScanState.PENDING
                verifyOcr(back, "back", gen, onSuccess = {
                    backOcrState = ScanState.OK
                    ocrFields = buildOcrFields()
                    ocrReviewFragment?.updateFields(ocrFields, backThumbnail)
                    ocrReviewFragment?.markBackSideReady(true)
                }, onFailure = { event, err ->
                    backOcrState = ScanState.FAILED
                    showFailure(event, err, "OCR", ocrSide = "back")
                })
            }
        }
    }

    private fun verifyOcr(
        file: File,
        side: String,
        gen: Int,
        onSuccess: () -> Unit,
        onFailure: (EKYCErrorEvent, EKYCErrorResult) -> Unit
    ) {
        val appKey = SDKFinOS.ekycConfigSDK.appKey
        val config = EKYCConfigSDK(
            appKey,
            EkycFlow.ocr,
            ocrConfig = OcrConfig(expectedDocumentSide = side, idImagePath = file.absolutePath),
        )

        FinOSeKYCOcr.startEkyc(
            ekycConfigSDK = config,
            callbackSuccess = { _, result ->
                if (gen != ocrGeneration) return@startEkyc

                retryCounts["OCR"] = 0

                val ocrResponse = result?.ocrResponse
                val detail = ocrResponse?.result?.details?.firstOrNull()?.fieldsExtracted

                if (side == "front") {
                    frontOcrResult = ocrResponse
                    ocrFrontFields = detail
                } else {
                    backOcrResult = ocrResponse
                    ocrBackFields = detail
                    // The back photo is no longer needed once its OCR result is stored.
                    FileUtils.deleteSafely(backFile)
                    backFile = null
                }

                onSuccess()
            },
            callbackError = { event, err ->
                if (gen != ocrGeneration) return@startEkyc
                onFailure(event, err)
            }
        )
    }

    private fun showRealOcrReview(): Boolean {
        ocrFields = buildOcrFields()
        EKLog.d(TAG, "showRealOcrReview — ${ocrFields.size} fields extracted, frontDetail=${ocrFrontFields != null}")
        // OCR can succeed yet yield no usable fields; show the failure UI instead
        // of a blank review.
        if (ocrFrontFields == null || ocrFields.isEmpty()) {
            EKLog.d(TAG, "OCR returned 0 usable fields → failure instead of a blank review")
            showFailure(
                EKYCErrorEvent.OCR_ERROR,
                EKYCErrorResult.OCR_UNRECOGNIZED_ID_CARD,
                "OCR",
                ocrSide = "front"
            )
            return false
        }
        showOCRReview()
        return true
    }

    private fun buildOcrFields(): List<Triple<String, String, Boolean>> =
        buildOcrFields(ocrFrontFields, ocrBackFields)

    /**
     * OCR review rows (label, value, flag). For each field the front value wins,
     * then the back value, then the back MRZ where available.
     */
    private fun buildOcrFields(
        f: CheckOcrResponse.OcrCheckResult.Detail.FieldsExtracted?,
        b: CheckOcrResponse.OcrCheckResult.Detail.FieldsExtracted?
    ): List<Triple<String, String, Boolean>> {
        val list = mutableListOf<Triple<String, String, Boolean>>()
        val mrz = b?.mrzString

        pickOcrField(f?.idNumber, b?.idNumber, mrz?.idNumber)
            ?.let { list.add(Triple(ThemeColors.getThemeString(this,R.string.ek_ocr_field_id), it, false)) }
        pickOcrField(f?.name, b?.name, mrz?.fullName)
            ?.let { list.add(Triple(ThemeColors.getThemeString(this,R.string.ek_ocr_field_name), it, false)) }
        pickOcrField(f?.dob, b?.dob, mrz?.dateOfBirth)
            ?.let { list.add(Triple(ThemeColors.getThemeString(this,R.string.ek_ocr_field_dob), it, false)) }
        pickOcrField(f?.gender, b?.gender, mrz?.gender)
            ?.let { list.add(Triple(ThemeColors.getThemeString(this,R.string.ek_ocr_field_gender), it, false)) }
        pickOcrField(f?.nationality, b?.nationality, mrz?.nationality)
            ?.let { list.add(Triple(ThemeColors.getThemeString(this,R.string.ek_ocr_field_nationality), it, false)) }
        pickOcrField(f?.doe, b?.doe, mrz?.dateOfExpiry)
            ?.let { list.add(Triple(ThemeColors.getThemeString(this,R.string.ek_ocr_field_expiry), it, false)) }
        pickOcrField(f?.doi, b?.doi)
            ?.let { list.add(Triple(ThemeColors.getThemeString(this,R.string.ek_ocr_field_doi), it, false)) }
        pickOcrField(f?.homeTown, b?.homeTown)
            ?.let { list.add(Triple(ThemeColors.getThemeString(this,R.string.ek_ocr_field_hometown), it, true)) }
        pickOcrField(f?.placeOfIssue, b?.placeOfIssue)
            ?.let { list.add(Triple(ThemeColors.getThemeString(this,R.string.ek_ocr_field_place_of_issue), it, true)) }

        // The address has no MRZ fallback and is shown only when non-empty.
        val addr = (f?.permanentAddress?.value ?: b?.permanentAddress?.value)?.takeIf { it.isNotEmpty() }
        addr?.let { list.add(Triple(ThemeColors.getThemeString(this,R.string.ek_ocr_field_address), it, true)) }

        return list
    }

    /**
     * Empty strings count as missing, so the next source is tried: front, then back, then MRZ.
     */
    private fun pickOcrField(
        front: CommonField?, back: CommonField?, fromMrz: String? = null,
    ): String? = front?.value?.takeIf { it.isNotEmpty() } ?: back?.value?.takeIf { it.isNotEmpty() }
        ?: fromMrz?.takeIf { it.isNotEmpty() }

    // -----------------------------------------------------------------------
    // FAILURE SCREEN
    // -----------------------------------------------------------------------

    private fun showFailure(
        event: EKYCErrorEvent,
        err: EKYCErrorResult,
        stage: String,
        evidence: Bitmap? = null,
        ocrSide: String? = null
    ) {
        lastFailure = Pair(event, err)

        // Retry counts are kept per stage string, and the keys are case-sensitive: "Liveness",
        // "LIVENESS", "Face", "OCR", "NFC" and "CAPTURE" each count on their own. With the default
        // limit of 3, the fourth failure of a stage is over the limit.
        val maxRetries = SDKFinOS.ekycConfigSDK.optionConfig?.countMaxRetry ?: 3
        val retries = (retryCounts[stage] ?: 0) + 1
        retryCounts[stage] = retries
        val overLimit = retries > maxRetries

        // OCR rejections below the retry limit keep the user on the capture screen
        // with an inline warning; once the limit is exceeded they fall through to
        // the failure screen below.
        if (stage == "OCR" && !overLimit) {
            val isBack = when (ocrSide) {
                "back" -> true
                "front" -> false
                else -> captureFragment?.captureWhenGood == CaptureSide.BACK
            }
            ocrReviewFragment = null
            // A back-side rejection keeps the committed front result. A front-side rejection drops
            // the front and every back result with it.
            if (isBack) backOcrState = ScanState.IDLE else invalidateFrontOcr()
            // surfaceOcrWarning pops the back stack immediately, which is not allowed once state
            // is saved. The warning is held until onResume.
            if (supportFragmentManager.isStateSaved) {
                deferredOcrFailure = Pair(isBack, err); return
            }
            surfaceOcrWarning(isBack, err)
            return
        }

        val failureFragment = EKFailureFragment()
        failureFragment.reason = EKFailureFragment.Reason.Generic

        failureFragment.genericTitle = if (overLimit) getString(R.string.ek_failure_max_retry_title) else err.message
        failureFragment.genericDesc = if (overLimit) getString(R.string.ek_failure_max_retry_desc) else err.message
        failureFragment.genericStage = stage
        failureFragment.genericCode = err.code

        failureFragment.issueCode = err.code

        failureFragment.frontImage = null
        failureFragment.backImage = null
        // Both liveness spellings used by the callers attach the selfie evidence.
        if ((stage == "Liveness" || stage == "LIVENESS") && evidence != null) {
            failureFragment.selfieImage = evidence
            failureFragment.idPortraitImage = null
        }

        // Face failure: show the ID-side image ([faceIdImagePath]) next to the selfie.
        if (stage == "Face") {
            val idImageFile = faceIdImagePath?.let { File(it) }
            // The ID and selfie images fall back to the cached thumbnails when the files were
            // already deleted.
            failureFragment.idPortraitImage = loadThumbnail(idImageFile) ?: frontThumbnail
            failureFragment.selfieImage = loadThumbnail(selfieFile) ?: selfieThumbnail
        }

        // Over the retry limit only Close is offered; otherwise Retry restarts the
        // failed stage from a clean state.
        failureFragment.onRetry = if (overLimit) null else ({
            lastFailure = null
            // Clears the whole back stack before the retried stage is pushed. Both are queued in
            // that order, so the retried stage becomes the only screen.
            supportFragmentManager.popBackStack(
                null, FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
            // Upper-casing lets both "Liveness" and "LIVENESS", and "Face", restart the selfie
            // stage. "OCR", "CAPTURE" and unknown stages restart at the first flow step.
            when (stage.uppercase()) {
                "LIVENESS", "FACE" -> {
                    selfieGeneration++
                    showLivenessIntro()
                }
                "NFC" -> {
                    resetC06State()
                    showNFCIntro()
                }
                else -> {
                    invalidateOcr()
                    navigateToFirstStep()
                }
            }
        })
        failureFragment.onClose = { cancel() }

        pushFragment(failureFragment, addToBackStack = true)
    }

    // -----------------------------------------------------------------------
    // OCR REVIEW
    // -----------------------------------------------------------------------

    private fun showOCRReview() {
        // The back side is ready when its OCR succeeded or when no back photo is held.
        val backReady = backOcrState == ScanState.OK || backFile == null
        val fragment = EKOCRReviewFragment()
        fragment.ocrFields = ocrFields
        fragment.frontImage = frontThumbnail ?: loadThumbnail(frontFile)
        fragment.backImage = backThumbnail ?: loadThumbnail(backFile)
        fragment.markBackSideReady(backReady)

        fragment.onContinue = {
            if (backOcrState == ScanState.OK || backFile == null) {
                afterOCRReview()
            }
        }

        fragment.onRetake = {
            invalidateOcr()
            // Pop everything back to the FRONT capture fragment.
            captureFragment = popToFrontCaptureScreen()
            frontCaptureFragment?.resetState()
        }

        fragment.onBack = {
            // Invalidate any in-flight back verification, clear the back-side
            // results and file, then return to back capture (the front keeps its
            // committed fields).
            ocrGeneration++
            backOcrState = ScanState.IDLE
            ocrReviewFragment = null
            ocrBackFields = null
            backOcrResult = null
            FileUtils.deleteSafely(backFile); backFile = null
            backThumbnail = null
            if (hasBackStackEntry("BackCapture")) {
                captureFragment = backCaptureFragment
                captureFragment?.resetState()
                popBack()
            } else {
                // No BackCapture on the stack → pop the review, then show a fresh
                // back capture.
                supportFragmentManager.popBackStack()
                showBackCapture()
            }
        }

        ocrReviewFragment = fragment
        pushFragment(fragment, addToBackStack = true, tag = "OCRReview")
    }

    /**
     * Decode [file] at a reduced sample size, then scale its longer edge down
     * to targetDim.
     */
    private fun loadThumbnail(file: File?, targetDim: Int = 400): Bitmap? {
        if (file == null || !file.exists()) return null
        return try {
            // Pass 1 (bounds only): read dimensions without decoding pixels.
            val boundsOpts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, boundsOpts)
            val fullSize = maxOf(boundsOpts.outWidth, boundsOpts.outHeight)
            // Bounds decoding reports a non-positive size for unreadable data, so null is returned
            // before any pixels are decoded.
            if (fullSize <= 0) return null

            // Compute sample size: power-of-2 that keeps decoded dim near targetDim.
            var inSampleSize = 1
            // Largest power of two that keeps the decoded longer edge at or above targetDim. For a
            // 3000 px edge and 400: 1500 gives 2, 750 gives 4, 375 is below 400, so it stops at 4
            // and decodes about 750 px.
            while (fullSize / (inSampleSize * 2) >= targetDim) inSampleSize *= 2

            // Pass 2: decode at reduced resolution.
            val decodeOpts = BitmapFactory.Options().apply {
                this.inSampleSize = inSampleSize
                inPreferredConfig = Bitmap.Config.RGB_565   // half the memory of ARGB_8888
            }
            val bmp = BitmapFactory.decodeFile(file.absolutePath, decodeOpts) ?: return null

            // Final scale to exact targetDim longer edge.
            val largest = maxOf(bmp.width, bmp.height)
            if (largest <= targetDim) return bmp
            val s = targetDim.toFloat() / largest
            // Final scale of the longer edge to targetDim. For example 750x500 becomes 400x266,
            // since s = 400/750 and 500*s truncates to 266.
            val result = Bitmap.createScaledBitmap(bmp, (bmp.width * s).toInt(), (bmp.height * s).toInt(), true)
            // createScaledBitmap can return the same instance, which must not be recycled.
            if (result !== bmp) bmp.recycle()
            result
        } catch (e: Exception) {
            EKLog.w(TAG, "Failed to load thumbnail: ${e.message}")
            null
        }
    }

    // -----------------------------------------------------------------------
    // AFTER OCR
    // -----------------------------------------------------------------------

    private fun afterOCRReview() {
        // After OCR comes NFC chip scanning, then liveness.
        val flow = SDKFinOS.ekycConfigSDK.effectiveFlow
        if (flow.contains(EkycFlow.nfc)) {
            showNFCIntro()
            return
        }
        if (flow.contains(EkycFlow.liveness) && !selfieStagePassed) {
            showLivenessIntro()
            return
        }
        complete()
    }


    private fun showNFCIntro(addToBackStack: Boolean = true) {
        val nfcIntroFragment = EKNFCIntroFragment()
        nfcIntroFragment.onScan = { showNFCSheet() }
        nfcIntroFragment.onBack = { popBack() }
        pushFragment(nfcIntroFragment, addToBackStack, tag = "NFCIntro")
    }

    private fun showNFCSheet() {
        // Unsupported or disabled NFC shows a toast and keeps the user on the NFC intro.
        if (!FinOSeKYCNfc.checkNFCSupport(this)) {
            Toast.makeText(this, R.string.nfc_not_supported, Toast.LENGTH_LONG).show()
            return
        }
        if (!FinOSeKYCNfc.checkNfcEnabled(this)) {
            Toast.makeText(this, R.string.nfc_not_enable, Toast.LENGTH_LONG).show()
            return
        }

        val nfcBottomSheet = EKNFCBottomSheet()
        nfcBottomSheet.onSuccess = { afterNfc() }
        nfcBottomSheet.onCancel = { FinOSeKYCNfc.cancelNFC() }
        // Failures are shown inside the sheet itself (see startRealNfcRead).
        nfcBottomSheet.onFail = { }
        nfcBottomSheet.onRetry = {
            if (nfcBottomSheet.isAdded) nfcBottomSheet.startScanning()
            startRealNfcRead(nfcBottomSheet)
        }
        nfcBottomSheet.show(supportFragmentManager, "EKNFCBottomSheet")
        startRealNfcRead(nfcBottomSheet)

    }

    private fun afterNfc() {
        // Do not continue the flow once the activity is finishing.
        if (isFinishing) return

        val flow = SDKFinOS.ekycConfigSDK.effectiveFlow
        // Liveness and face already passed, for example when NFC came after them, skips the selfie
        // stage and completes.
        if (flow.contains(EkycFlow.liveness) && !selfieStagePassed) {
            showLivenessIntro()
            return
        }
        complete()
    }

    private fun startRealNfcRead(sheet: EKNFCBottomSheet) {
        // MRZ from the BACK card is needed to access the chip.
        val mrz = ocrBackFields?.mrzString
        val appKey = SDKFinOS.ekycConfigSDK.appKey
        val isCheckC06 = SDKFinOS.ekycConfigSDK.optionConfig?.isCheckC06 == true

        // Every read starts with fresh C06 state. The nfcGeneration bump makes a C06 call from an
        // earlier read drop its result.
        resetC06State()
        val transactionId = SDKFinOS.resolveTransactionId(null)
        val config = run {
            val base = if (mrz != null) NfcHelper.createNfcConfig(mrz, transactionId) else null
            // isCheckC06 is passed as true only when enabled. Otherwise it is left null rather
            // than false.
            base?.copy(isShowDefaultUI = false, isCheckC06 = if (isCheckC06) true else null)
        }
        // A missing back MRZ (for example a flow without OCR) means no chip access keys, so NFC
        // fails as NFC_NOT_CONFIGURED.
        if (config == null) {
            // Without MRZ data NFC cannot run: dismiss the sheet and show the failure screen.
            if (sheet.isAdded) sheet.dismissAllowingStateLoss()
            showFailure(
                EKYCErrorEvent.NFC_ERROR,
                EKYCErrorResult.createCustom("NFC_NOT_CONFIGURED", "NFC verification is not configured"),
                stage = "NFC",
            )
            return
        }
        val sdkConfig = EKYCConfigSDK(
            appKey,
            flow = EkycFlow.nfc,
            nfcConfig = config,
        )

        // Only one NFC session may run. A previous scan is cancelled without reporting before the
        // new one starts.
        if (FinOSeKYCNfc.isScanningNFC()) FinOSeKYCNfc.cancelNFCSilently()

        FinOSeKYCNfc.startEkyc(
            activity = this,
            ekycConfigSDK = sdkConfig,
            callbackOnStart = { if (sheet.isAdded) sheet.startScanning() },
            callbackOnProgress = { _ -> if (sheet.isAdded) sheet.advanceStep() },
            callbackSuccess = { _, result ->
                nfcResultJson = result?.nfcResponse
                nfcSignatureVerified = false
                retryCounts["NFC"] = 0
                if (sheet.isAdded) sheet.showSuccess()
                if (isCheckC06) {
                    startC06InBackground(result?.nfcResponse)
                }
            },
            callbackError = { event, err ->
                if (sheet.isAdded) {
                    // Only NFC_ERROR stays retryable inside the sheet. With the default limit of
                    // 3, failures 1 to 3 show in the sheet and the 4th moves to the failure
                    // screen. showFailure increments the same "NFC" counter again, to 5, so that
                    // screen offers only Close.
                    if (event == EKYCErrorEvent.NFC_ERROR) {
                        val maxRetries = SDKFinOS.ekycConfigSDK.optionConfig?.countMaxRetry ?: 3
                        val retries = (retryCounts["NFC"] ?: 0) + 1
                        retryCounts["NFC"] = retries
                        if (retries > maxRetries) {
                            sheet.dismissAllowingStateLoss()
                            showFailure(event, err, "NFC")
                        } else {
                            sheet.showFailed(err.message)
                        }
                    } else {
                        // Any other NFC failure dismisses the sheet and goes to the
                        // failure screen.
                        sheet.dismissAllowingStateLoss()
                        showFailure(event, err, "NFC")
                    }
                }
            },
        )
    }

    private fun resetC06State() {
        nfcGeneration++
        c06State = ScanState.IDLE
        c06Failure = null
        c06Result = null
        // The overlay is hidden only when it was shown for a completion waiting on C06.
        if (pendingCompleteAfterC06) hideLoading()
        pendingCompleteAfterC06 = false
        nfcSignatureVerified = false
    }

    private fun startC06InBackground(nfcJson: String?) {
        val gen = nfcGeneration
        // An unparsable NFC payload marks C06 FAILED without calling the service, so complete()
        // will show C06_INPUT_INVALID.
        val nfcData = parseNfcData(nfcJson)
            ?: run {
                c06State = ScanState.FAILED
                c06Failure = Pair(EKYCErrorEvent.C06_ERROR, EKYCErrorResult.createCustom(
                    "C06_INPUT_INVALID", "NFC payload could not be parsed for C06"))
                return
            }

        c06State = ScanState.PENDING
        val appKey = SDKFinOS.ekycConfigSDK.appKey
        val c06Config = C06Config(
            sod = nfcData.nfcInfo.sod.orEmpty(),
            cccdNumber = nfcData.cardNumber.orEmpty(),
            hometown = nfcData.address?.takeIf { it.isNotEmpty() } ?: nfcData.hometown.orEmpty(),
            transactionId = SDKFinOS.resolveTransactionId(null),
        )
        val sdkConfig = EKYCConfigSDK(appKey, c06Config = c06Config)

        FinOSeKYCC06.startEkyc(
            ekycConfigSDK = sdkConfig,
            callbackSuccess = { _, result ->
                if (gen != nfcGeneration) return@startEkyc
                c06Result = result
                c06State = ScanState.OK
                nfcSignatureVerified = true
                resumeAfterC06()
            },
            callbackError = { _, err ->
                if (gen != nfcGeneration) return@startEkyc
                c06State = ScanState.FAILED
                c06Failure = Pair(EKYCErrorEvent.C06_ERROR, err)
                resumeAfterC06()
            },
        )
    }

    private fun resumeAfterC06() {
        // Completion is deferred while the activity is finishing, destroyed or has saved state.
        // pendingCompleteAfterC06 stays set so onResume can try again.
        if (!pendingCompleteAfterC06 || isFinishing || isDestroyed || supportFragmentManager.isStateSaved) return
        pendingCompleteAfterC06 = false
        hideLoading()
        complete()
    }

    private fun showLivenessIntro(addToBackStack: Boolean = true) {
        val livenessIntroFragment = EKLivenessIntroFragment()
        livenessIntroFragment.onStart = { showLivenessCapture() }
        livenessIntroFragment.onBack = { popBack() }
        pushFragment(livenessIntroFragment, addToBackStack, tag = "LivenessIntro")
    }

    private fun showLivenessCapture() {
        val config = SDKFinOS.ekycConfigSDK.livenessConfig ?: LivenessConfig()
        val fragment = LivenessCaptureFragment()
        // Progress stays visible only for active liveness. The step count and action pool come
        // from the same config.
        fragment.isActiveLiveness = config.isActiveLiveness
        fragment.stepCount = config.activeActionCount
        fragment.stepPool = config.customActions
        fragment.onCaptured = { file ->
            FileUtils.deleteSafely(selfieFile)
            selfieFile = file
            selfieThumbnail = loadThumbnail(file)
            runLivenessVerification(file)
        }
        fragment.onClose = { popBack() }
        fragment.onError = { err -> showFailure(EKYCErrorEvent.LIVENESS_ERROR, err, "LIVENESS") }
        pushFragment(fragment, addToBackStack = true)
    }

    private fun runLivenessVerification(selfie: File) {
        selfieFile = selfie
        val appKey = SDKFinOS.ekycConfigSDK.appKey
        showLoading(getString(R.string.ek_capture_processing))
        // One generation for the whole selfie stage (liveness + face, run in parallel).
        val gen = ++selfieGeneration
        livenessState = ScanState.PENDING
        faceState = ScanState.IDLE
        faceFailure = null

        val livenessConfig = SDKFinOS.ekycConfigSDK.livenessConfig
            ?: LivenessConfig()
        val configWithImage = livenessConfig.copy(
            imagePath = selfie.absolutePath,
        )
        val livenessConfigSDK = EKYCConfigSDK(
            appKey,
            EkycFlow.liveness,
            livenessConfig = configWithImage,
        )
        FinOSeKYCLiveness.startEkyc(
            ekycConfigSDK = livenessConfigSDK,
            callbackSuccess = { _, result ->
                if (gen != selfieGeneration) return@startEkyc
                retryCounts["Liveness"] = 0
                livenessResult = result
                livenessState = ScanState.OK
                joinSelfieStage()
            },
            callbackError = { eventName, err ->
                if (gen != selfieGeneration) return@startEkyc
                // A liveness failure invalidates the generation so a late face
                // result is dropped.
                livenessState = ScanState.FAILED
                selfieGeneration++
                FinOSeKYCFaceService.cancelPendingRequest()
                val evidence = selfieThumbnail ?: loadThumbnail(selfieFile)
                hideLoading()
                showFailure(eventName, err, "Liveness", evidence = evidence)
                releaseSelfieStageFiles()
            },
        )
        // A liveness that already completed synchronously may have bumped the
        // generation — don't start face verification for it.
        if (gen != selfieGeneration) return

        // Face comparison reuses the same gen, so one bump drops both the liveness and the face
        // callbacks.
        runFaceVerification(selfie, gen)
    }

    /**
     * Join point for the parallel liveness and face stages. Acts only once
     * liveness succeeded and face is no longer pending: a face failure shows the
     * failure screen, otherwise the flow completes.
     */
    private fun joinSelfieStage() {
        // Join point for the two parallel selfie calls. Both the liveness and face callbacks call
        // this, and it acts only when liveness is OK and face is no longer PENDING. A face state
        // still IDLE counts as passed here.
        if (livenessState != ScanState.OK || faceState == ScanState.PENDING) return
        if (faceState == ScanState.FAILED) {
            // A FAILED face state with no stored failure does nothing, so the loading overlay
            // stays up.
            val failure = faceFailure ?: return
            hideLoading()
            showFailure(failure.first, failure.second, "Face", evidence = selfieThumbnail)
            releaseSelfieStageFiles()
        } else {
            hideLoading()
            releaseSelfieStageFiles()
            // A flow that began with liveness goes on to the card steps it has not run yet.
            val flow = SDKFinOS.ekycConfigSDK.effectiveFlow
            when {
                flow.contains(EkycFlow.ocr) && ocrBackFields == null -> showFrontCapture()
                flow.contains(EkycFlow.nfc) && nfcResultJson == null -> showNFCIntro()
                else -> complete()
            }
        }
    }

    private fun releaseSelfieStageFiles() {
        FileUtils.deleteSafely(selfieFile)
        selfieFile = null
        faceIdImagePath?.let { path ->
            if (path != frontFile?.absolutePath) {
                FileUtils.deleteSafely(faceIdImagePath)
                faceIdImagePath = null
            }
        }
    }

    /**
     * Compares the selfie against the NFC DG2 portrait when one can be extracted
     * from the NFC result, otherwise against the OCR front-card photo. With neither
     * available the face stage is treated as passed.
     *
     * [gen] is the selfie-stage generation; late callbacks from an older
     * generation are dropped.
     */
    private fun runFaceVerification(selfie: File, gen: Int) {
        val appKey = SDKFinOS.ekycConfigSDK.appKey

        // A DG2 portrait is preferred. The base64 image is written to a temp file, and a blank
        // path counts as no image.
        val nfcImagePath = nfcResultJson
            ?.let { extractNfcImage(it) }
            ?.let { ImageUtils.saveBase64ImageToTempFile(it) }
            ?.takeUnless { it.isBlank() }
        faceIdImagePath = nfcImagePath ?: frontFile?.absolutePath
        if (nfcImagePath != null) {
            EKLog.i(
                TAG,
                "\ud83d\udfe2 [FaceVerification] Using NFC DG2 face image (path=$nfcImagePath) for face comparison against selfie"
            )
        } else if (frontFile?.absolutePath != null) {
            EKLog.w(
                TAG,
                "\u26a0\ufe0f [FaceVerification] No NFC DG2 face image found; falling back to OCR front card photo (path=${frontFile?.absolutePath})"
            )
        } else {
            EKLog.e(
                TAG,
                "\u274c [FaceVerification] Neither NFC DG2 face image nor OCR front card photo is available"
            )
        }
        // Local copy so the null check holds for the later calls.
        val faceIdImagePath = faceIdImagePath
        // With neither a DG2 portrait nor a front photo, the face stage is treated as passed and
        // no face request is made.
        if (faceIdImagePath == null) {
            faceState = ScanState.OK
            joinSelfieStage()
            return
        }

        faceState = ScanState.PENDING
        val faceSDK = EKYCConfigSDK(
            appKey,
            faceServiceConfig = FaceServiceConfig(
                selfieImagePath = selfie.absolutePath,
                idImagePath = faceIdImagePath,
            )
        )
        FinOSeKYCFaceService.startEkyc(
            ekycConfigSDK = faceSDK,
            callbackSuccess = { _, result ->
                if (gen != selfieGeneration) return@startEkyc // late success from a dead journey — drop
                faceResult = result
                faceState = ScanState.OK
                joinSelfieStage()
            },
            callbackError = { event, err ->
                if (gen != selfieGeneration) return@startEkyc // late failure from a dead journey — drop
                faceState = ScanState.FAILED
                faceFailure = Pair(event, err)
                joinSelfieStage()
            },
        )
    }

    private fun complete() {
        // A running C06 check is awaited behind the loading overlay; resumeAfterC06
        // calls back here once it settles.
        when (c06State) {
            // complete() waits here while C06 is still running. resumeAfterC06 calls complete()
            // again once the C06 callback settles, or onResume does if the activity was paused.
            ScanState.PENDING -> {
                pendingCompleteAfterC06 = true
                showLoading(getString(R.string.ek_capture_processing))
                return
            }
            // A C06 failure blocks completion and is shown as an NFC-stage failure, so its retry
            // path resets C06 and returns to the NFC intro.
            ScanState.FAILED -> {
                val failure = c06Failure
                    ?: Pair(EKYCErrorEvent.C06_ERROR, EKYCErrorResult.ERROR_UNKNOWN)
                showFailure(failure.first, failure.second, stage = "NFC")
                return
            }
            ScanState.IDLE, ScanState.OK -> Unit
        }
        // Set before the files are deleted, so any exit from here on reports SDK_END_SUCCESS.
        isFlowCompleted = true
        // The flow is complete — release the captured card photos, selfie and
        // face-comparison image; the result screens only need the extracted data.
        FileUtils.deleteSafely(frontFile); frontFile = null
        FileUtils.deleteSafely(backFile); backFile = null
        FileUtils.deleteSafely(selfieFile); selfieFile = null
        FileUtils.deleteSafely(faceIdImagePath); faceIdImagePath = null
        val oc = SDKFinOS.ekycConfigSDK.optionConfig
        // Result screens appear only when showResultScreens is explicitly true. Null config or
        // false sends the result and closes at once.
        if (oc?.showResultScreens != true) {
            // No built-in result screens: hand the result to the host and close.
            sendResult()
            finish()
            return
        }

        // The back stack can't be cleared once state is saved; onResume completes again.
        if (supportFragmentManager.isStateSaved) {
            pendingCompleteAfterC06 = true
            return
        }
        val frontFields: CheckOcrResponse.OcrCheckResult.Detail.FieldsExtracted? = ocrFrontFields
        val backFields: CheckOcrResponse.OcrCheckResult.Detail.FieldsExtracted? = ocrBackFields

        val successFragment = EKSuccessFragment()
        successFragment.name = pickOcrField(frontFields?.name, backFields?.name) ?: ""
        successFragment.idNumber = pickOcrField(frontFields?.idNumber, backFields?.idNumber) ?: ""
        successFragment.dob = pickOcrField(frontFields?.dob, backFields?.dob) ?: ""
        successFragment.sex = pickOcrField(frontFields?.gender, backFields?.gender) ?: ""
        successFragment.nationality = pickOcrField(frontFields?.nationality, backFields?.nationality) ?: ""
        successFragment.expiry = pickOcrField(frontFields?.doe, backFields?.doe) ?: ""
        successFragment.verifiedAtText = SimpleDateFormat(
            "dd MMM yyyy · HH:mm", Locale.getDefault()
        ).format(Date())
        successFragment.referenceCode = SDKFinOS.resolveTransactionId(null) ?: ""
        successFragment.faceMatchScorePercent = faceResult?.checkFaceResponse?.result?.matchScore

        // Liveness pass/fail resolved from the liveness stage result.
        successFragment.livenessNoSpoofing = passFailOrNull(
            livenessResult?.checkLivenessResponse?.result?.details?.liveFace?.value
        )
        successFragment.nfcDataRead = !nfcResultJson.isNullOrBlank()
        successFragment.nfcVerified = nfcSignatureVerified

        successFragment.onViewSummary = {
            showVerificationSummary()
        }
        successFragment.onDone = {
            sendResult()
            val cfg = SDKFinOS.ekycConfigSDK.optionConfig
            if (cfg?.returnToWelcomeOnComplete == true) {
                returnToWelcome()
            } else {
                finish()
            }
        }

        // Clear the back stack so the success screen becomes the root.
        supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        pushFragment(successFragment, addToBackStack = false)
    }

    // -----------------------------------------------------------------------
    // VERIFICATION SUMMARY — full summary page reachable from the success screen.
    // Combines the stored transaction results of this session with the
    // in-memory results and photos.
    // -----------------------------------------------------------------------

    private fun showVerificationSummary() {
        showLoading(getString(R.string.ek_capture_processing))
        fetchVerificationSummary(0)
    }

    /** Fetches this session's stored results and shows the summary, retrying after a
     *  short delay while no results are available yet.
     */
    fun fetchVerificationSummary(attempt: Int) {
        val txId = SDKFinOS.resolveTransactionId(null)
        mainViewModel.syncLastResult(txId) { transactions ->
            if (isFinishing || isDestroyed) return@syncLastResult
            // attempt runs 0, 1, 2: up to three fetches, 700 ms apart, while the list is empty.
            // After that the summary is built from whatever came back, possibly nothing.
            if (transactions.isEmpty() && attempt < SUMMARY_FETCH_MAX_RETRIES) {
                handler.postDelayed({ fetchVerificationSummary(attempt + 1) }, SUMMARY_FETCH_RETRY_DELAY_MS)
            } else {
                showVerificationSummary(buildVerificationSummaryData(transactions))
            }
        }
    }

    /** Folds the stored responses and the current in-memory state into the summary payload. */
    suspend fun buildVerificationSummaryData(transactions: List<SDKTransactionResponse>): VerificationSummaryData {
        // Successful responses first, each group in its original order.
        val succeeded = transactions.filter { tx ->
            tx.data?.let { it.contains("status\":\"success") || it.contains("sdkStatus\":\"200") } == true
        }
        // Successful records come first, so the find and firstOrNull calls below prefer them.
        val ordered = succeeded + transactions.filter { it !in succeeded }

        val ocrResponses = ordered.filter { it.apiCode == SDKApiCode.OCR_NATIONALID.value }
        val frontResponse = ocrResponses.find { rec ->
            rec.data?.let { it.contains("cccd_chip_front") || it.contains("cc24_front") } == true
        } ?: ocrResponses.firstOrNull()
        // Without a back-side marker, the second OCR record is taken as the back.
        val backResponse = ocrResponses.find { rec ->
            rec.data?.let { it.contains("cccd_chip_back") || it.contains("cc24_back") } == true
        } ?: ocrResponses.drop(1).firstOrNull()
        val nfcResponse = ordered.find { it.apiCode == SDKApiCode.SDK_NFC.value }
        val livenessResponse = ordered.find { it.apiCode == SDKApiCode.LIVENESS_CHECK_SERVER.value }
        val faceResponse = ordered.find { it.apiCode == SDKApiCode.FACE_COMPARE.value }

        val ocrFront = parseOcrFields(frontResponse?.data)
        val ocrBack = parseOcrFields(backResponse?.data)
        val storedOcrFields = buildOcrFields(ocrFront, ocrBack)
        val localOcrFields = buildOcrFields()

        val storedNfcData = parseNfcData(nfcResponse?.data)
        val nfcResult = parseNfcData(nfcResultJson)
        // place_of_issue comes from the OCR detail, not from the NFC payloads.
        val storedPlaceOfIssue = ocrBack?.placeOfIssue?.value ?: ocrFront?.placeOfIssue?.value
        val localPlaceOfIssue = ocrBackFields?.placeOfIssue?.value ?: ocrFrontFields?.placeOfIssue?.value
        val storedNfcFields = buildNfcFields(storedNfcData, storedPlaceOfIssue)
        val nfcResultFields = buildNfcFields(nfcResult, localPlaceOfIssue)

        val nfcImage = nfcResponse?.data?.let { extractNfcImage(it) }
            ?: storedNfcData?.effectiveFaceImage ?: nfcResult?.effectiveFaceImage ?: nfcResult?.faceImage
        // The portrait falls back to the face or liveness record image when no NFC face image
        // exists.
        val portraitSource = nfcImage ?: faceResponse?.imagePath2 ?: livenessResponse?.imagePath2

        // Evidence images are loaded off the main thread:
        // [0] front, [1] back, [2] selfie, [3] portrait fallback.
        val images = withContext(Dispatchers.IO) {
            listOf(
                loadBitmapSource(frontResponse?.imagePath2),
                loadBitmapSource(backResponse?.imagePath2),
                loadBitmapSource(livenessResponse?.imagePath2 ?: faceResponse?.imagePath2),
                loadBitmapSource(portraitSource),
            )
        }
        val portrait = loadBitmapSource(nfcImage)
            ?: loadBitmapSource(nfcResult?.effectiveFaceImage)
            ?: images[3]

        // Stored NFC data is used for chip flags only when it yields at least one field. Otherwise
        // the in-memory NFC result is used.
        val chipData = storedNfcData?.takeIf { storedNfcFields.isNotEmpty() } ?: nfcResult
        val nfcPresent = storedNfcFields.isNotEmpty() || nfcResultFields.isNotEmpty()
        val nfcChip = NfcChipStatus(
            nfcPresent,
            portrait != null,
            !chipData?.sod.isNullOrBlank(),
            !chipData?.signature.isNullOrBlank(),
        )

        // Stored results win over in-memory ones. In-memory fields and thumbnails fill in when the
        // stored ones are empty or missing.
        return VerificationSummaryData(
            ocrFields = storedOcrFields.ifEmpty { localOcrFields },
            nfcFields = storedNfcFields.ifEmpty { nfcResultFields },
            frontImage = images[0] ?: frontThumbnail ?: loadThumbnail(frontFile),
            backImage = images[1] ?: backThumbnail ?: loadThumbnail(backFile),
            nfcPortraitImage = portrait,
            selfieImage = images[2] ?: selfieThumbnail ?: loadThumbnail(selfieFile),
            ocrVerified = storedOcrFields.isNotEmpty() || localOcrFields.isNotEmpty(),
            nfcVerified = nfcPresent,
            nfcChip = nfcChip,
        )
    }

    fun showVerificationSummary(data: VerificationSummaryData) {
        if (isFinishing || isDestroyed) return
        val fragment = EKVerificationSummaryFragment()
        fragment.ocrFields = data.ocrFields
        fragment.nfcFields = data.nfcFields
        fragment.frontImage = data.frontImage
        fragment.backImage = data.backImage
        fragment.selfieImage = data.selfieImage
        fragment.nfcPortraitImage = data.nfcPortraitImage
        fragment.ocrScore = if (data.ocrVerified) "Verified" else ""
        fragment.nfcStatus = when {
            !data.nfcVerified -> ""
            // "Verified" needs both NFC data and a successful C06 check. NFC data alone shows
            // "Read".
            nfcSignatureVerified -> "Verified"
            else -> "Read"
        }
        fragment.livenessScore = formatResultValue(
            livenessResult?.checkLivenessResponse?.result?.details?.liveFace?.value
        )
        // Shown as an integer percentage. toInt() truncates any fraction instead of rounding.
        fragment.faceScore = faceResult?.checkFaceResponse?.result?.matchScore?.toInt()
            ?.let { "$it%" } ?: ""

        fragment.completedAtText = SimpleDateFormat(
            "dd MMM yyyy · HH:mm", Locale.getDefault()
        ).format(Date())
        fragment.nfcDg1Present = data.nfcChip.dg1
        fragment.nfcDg2Present = data.nfcChip.dg2
        // Reflects the C06 outcome, not whether a SOD value is present in the chip data.
        fragment.nfcSodPresent = nfcSignatureVerified
        fragment.faceMatchOk = passFailOrNull(faceResult?.checkFaceResponse?.result?.match)
        fragment.livenessAttackOk = passFailOrNull(
            livenessResult?.checkLivenessResponse?.result?.details?.liveFace?.value
        )

        // Back returns to the success screen beneath.
        fragment.onBack = { popBack() }
        fragment.onDone = {
            sendResult()
            val cfg = SDKFinOS.ekycConfigSDK.optionConfig
            if (cfg?.returnToWelcomeOnComplete == true) returnToWelcome() else finish()
        }

        hideLoading()
        pushFragment(fragment, addToBackStack = true)
    }

    /**
     * Reset all eKYC state and return to the welcome screen so the customer
     * can start a brand-new verification session.
     */
    private fun returnToWelcome() {
        // Both flags are cleared so the next session can send its own result.
        isFlowCompleted = false
        isFinalResultSent = false
        supportFragmentManager.popBackStackImmediate(
            null,
            FragmentManager.POP_BACK_STACK_INCLUSIVE,
        )

        FileUtils.deleteSafely(frontFile)
        FileUtils.deleteSafely(backFile)
        FileUtils.deleteSafely(selfieFile)
        FileUtils.deleteSafely(faceIdImagePath)
        frontFile = null
        backFile = null
        selfieFile = null
        faceIdImagePath = null
        frontThumbnail = null
        backThumbnail = null
        selfieThumbnail = null

        captureFragment = null
        frontCaptureFragment = null
        backCaptureFragment = null
        invalidateOcr()
        resetC06State()
        selfieGeneration++
        livenessState = ScanState.IDLE
        faceState = ScanState.IDLE
        faceFailure = null
        lastFailure = null
        ocrFrontFields = null
        ocrBackFields = null
        frontOcrResult = null
        backOcrResult = null
        ocrFields = emptyList()
        nfcResultJson = null
        nfcSignatureVerified = false
        livenessResult = null
        faceResult = null
        retryCounts.clear()
        // Drop the session's transaction id so the next run has no carry-over.
        SDKFinOS.resetSession()
        FileUtils.clearImageCache(this)

        // startFlow honours sandbox mode and the welcome setting, just as on first launch.
        startFlow() // re-enter at the configured first step (welcome or capture)
    }

    // -----------------------------------------------------------------------
    // PARSING & HELPERS
    // -----------------------------------------------------------------------

    private fun parseOcrFields(raw: String?): CheckOcrResponse.OcrCheckResult.Detail.FieldsExtracted? =
        payloadCandidates(raw).firstNotNullOfOrNull { payload ->
            runCatching {
                summaryJson.decodeFromString(CheckOcrResponse.serializer(), payload)
                    .result?.details?.firstOrNull()?.fieldsExtracted
            }.getOrNull()
        }

    private fun parseNfcData(raw: String?): NFCData? =
        payloadCandidates(raw).firstNotNullOfOrNull { payload ->
            runCatching { summaryJson.decodeFromString(NFCData.serializer(), payload) }.getOrNull()
        }

    /** Looks for a face image under the known keys, in nested containers, and
     *  finally inside a raw `dg2` value. */
    private fun findFaceImageInJson(json: JSONObject): String? {
        // Direct keys are checked first, in this order, and the first non-blank value wins. Nested
        // containers are searched recursively after that.
        listOf("face_image", "faceImage", "imageFace", "photo", "avatar", "portrait").forEach { key ->
            val v = json.optString(key)
            if (v.isNotBlank()) return v
        }
        listOf("nfc_data", "nfcInfo", "nfcResponse", "result", "data").forEach { key ->
            json.optJSONObject(key)?.let { nested -> findFaceImageInJson(nested)?.let { return it } }
        }
        // A raw DG2 value is used only when no ready face image was found.
        val dg2 = json.optString("dg2").ifBlank { null }
            ?: json.optJSONObject("nfcInfo")?.optString("dg2")?.ifBlank { null }
            ?: json.optJSONObject("nfc_data")?.optString("dg2")?.ifBlank { null }
        return dg2?.let { extractJpegFromDg2Base64(it) }
    }

    private fun buildNfcFields(
        data: NFCData?, placeOfIssue: String?
    ): List<Triple<String, String, Boolean>> {
        if (data == null) return emptyList()
        val fields = mutableListOf<Triple<String, String, Boolean>>()
        fun add(label: String, value: String?, mono: Boolean = false) {
            // Blank values are left out, so the list can be empty for a payload that parsed.
            if (value.isNullOrBlank()) return
            fields.add(Triple(label, value, mono))
        }
        add(ThemeColors.getThemeString(this,R.string.ek_ocr_field_name), data.name)
        add(ThemeColors.getThemeString(this,R.string.ek_ocr_field_id), data.cardNumber)
        add(ThemeColors.getThemeString(this,R.string.ek_ocr_field_previous_id), data.previousNumber)
        add(ThemeColors.getThemeString(this,R.string.ek_ocr_field_gender), data.sex)
        add(ThemeColors.getThemeString(this,R.string.ek_ocr_field_dob), data.dateOfBirth)
        add(ThemeColors.getThemeString(this,R.string.ek_ocr_field_nationality), data.nationality)
        add(ThemeColors.getThemeString(this,R.string.ek_ocr_field_hometown), data.hometown, true)
        add(ThemeColors.getThemeString(this,R.string.ek_ocr_field_doi), data.issueDate)
        add(ThemeColors.getThemeString(this,R.string.ek_ocr_field_expiry), data.expiredDate)
        // Without an address, the hometown is shown in its place.
        add(ThemeColors.getThemeString(this,R.string.ek_ocr_field_address), data.address ?: data.hometown, true)
        add(ThemeColors.getThemeString(this,R.string.ek_ocr_field_place_of_issue), placeOfIssue, true)
        return fields
    }

    /**
     * Unknown values are returned trimmed as they are. Null becomes an empty string.
     */
    private fun formatResultValue(raw: String?): String = when (raw?.trim()?.lowercase()) {
        "success", "passed", "yes", "live", "pass", "true" -> "Passed"
        "failed", "no", "fail", "false" -> "Failed"
        else -> raw?.trim().orEmpty()
    }

    /** Loads a bitmap from an http(s) URL or a (data-URI) base64 string. */
    fun loadBitmapSource(source: String?): Bitmap? {
        if (source.isNullOrBlank()) return null
        return try {
            if (!source.startsWith("http://") && !source.startsWith("https://")) {
                // Without a "base64," marker the whole string is decoded, so both data URIs and
                // bare base64 work.
                val bytes = Base64.decode(source.substringAfter("base64,", source), Base64.DEFAULT)
                return decodeSampledBitmapFromBytes(bytes)
            }
            val connection = URL(source).openConnection() as HttpURLConnection
            // Timeouts of 10 s to connect and 15 s to read keep one slow image from stalling the
            // summary forever.
            connection.connectTimeout = 10000
            connection.readTimeout = 15000
            connection.instanceFollowRedirects = true
            val bytes = connection.inputStream.use { it.readBytes() }
            connection.disconnect()
            decodeSampledBitmapFromBytes(bytes)
        } catch (e: Exception) {
            EKLog.w(TAG, "Unable to load summary evidence: ${e.message}")
            null
        }
    }

    private fun decodeSampledBitmapFromBytes(bytes: ByteArray, targetDim: Int = 400): Bitmap? {
        return try {
            val boundsOpts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, boundsOpts)
            val fullSize = maxOf(boundsOpts.outWidth, boundsOpts.outHeight)
            if (fullSize <= 0) return null

            var inSampleSize = 1
            // Same sample-size and scale rules as loadThumbnail, applied to an in-memory byte
            // array.
            while (fullSize / (inSampleSize * 2) >= targetDim) inSampleSize *= 2

            val decodeOpts = BitmapFactory.Options().apply {
                this.inSampleSize = inSampleSize
                inPreferredConfig = Bitmap.Config.RGB_565
            }
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOpts) ?: return null

            val largest = maxOf(bmp.width, bmp.height)
            if (largest <= targetDim) return bmp
            val s = targetDim.toFloat() / largest
            val result = Bitmap.createScaledBitmap(bmp, (bmp.width * s).toInt(), (bmp.height * s).toInt(), true)
            if (result !== bmp) bmp.recycle()
            result
        } catch (e: Exception) {
            EKLog.w(TAG, "Failed to decode sampled bitmap: ${e.message}")
            null
        }
    }

    /** spoof_status / face match semantics → pass(true)/fail(false); null = unknown. */
    private fun passFailOrNull(raw: String?): Boolean? = when (raw?.trim()?.lowercase()) {
        "success", "passed", "yes", "live", "pass", "true" -> true
        "failed", "no", "fail", "false" -> false
        else -> null
    }

    // -----------------------------------------------------------------------
    // MERGE FRONT + BACK OCR RESULTS
    // -----------------------------------------------------------------------

    /**
     * Merge front and back OCR results into a single response whose `details`
     * contain both sides (front first).
     */
    private fun getCombinedOcrResult(): CheckOcrResponse? {
        val front = frontOcrResult
        val back = backOcrResult

        // One missing side returns the other side unchanged. Only when both exist are the details
        // merged, front first.
        if (front == null && back == null) return null
        if (front == null) return back
        if (back == null) return front

        // Combine details from both sides into one result.
        val combinedDetails = mutableListOf<CheckOcrResponse.OcrCheckResult.Detail>()
        front.result?.details?.let { combinedDetails.addAll(it) }
        back.result?.details?.let { combinedDetails.addAll(it) }

        // Other fields come from the front response. The back's result object is used only when
        // the front has none.
        return front.copy(
            result = (front.result ?: back.result)?.copy(details = combinedDetails)
        )
    }

    // -----------------------------------------------------------------------
    // SEND RESULT
    // -----------------------------------------------------------------------

    private fun sendResult() {
        // Single-shot. Later calls, including the one from cancel(), send nothing.
        if (isFinalResultSent) {
            return
        }
        isFinalResultSent = true

        // Each section is the exact response payload returned by that API.
        val nfcJson = nfcResultJson
        val finalOcrResult = getCombinedOcrResult()
        // `checkC06Response` is null unless the C06 API ran and succeeded.
        val c06Response = c06Result?.checkC06Response

        val livenessResponse = livenessResult?.checkLivenessResponse
        val faceResponse = faceResult?.checkFaceResponse

        val result = SDKEkycResult(
            nfcResponse = nfcJson,
            checkC06Response = c06Response,
            checkFaceResponse = faceResponse,
            ocrResponse = finalOcrResult,
            checkLivenessResponse = livenessResponse,
        )

        FinOSeKYC.sendResult(
            EKYCEvent.SDK_END_SUCCESS,
            result
        )
    }

    private fun cancel() {
        sendCancelResultIfNeeded()
        finish()
    }

    /**
     * If the user leaves AFTER the flow was already completed, return the
     * aggregated [SDKEkycResult] as SDK_END_SUCCESS; otherwise report the last
     * failure, or USER_CANCEL. Skips when a result was already sent.
     */
    private fun sendCancelResultIfNeeded() {
        // Single-shot shared with sendResult.
        if (isFinalResultSent) return
        isFinalResultSent = true
        if (isFlowCompleted) {
            FinOSeKYC.sendResult(
                EKYCEvent.SDK_END_SUCCESS,
                SDKEkycResult(
                    nfcResponse = nfcResultJson,
                    checkC06Response = c06Result?.checkC06Response,
                    checkFaceResponse = faceResult?.checkFaceResponse,
                    ocrResponse = getCombinedOcrResult(),
                    checkLivenessResponse = livenessResult?.checkLivenessResponse,
                )
            )
        } else {
            // Genuine cancel → prefer the real last failure, if any.
            val lastError = lastFailure
            // A cancel after a failure reports that failure instead of USER_CANCEL.
            if (lastError != null) {
                FinOSeKYC.sendErrorResult(lastError.first, lastError.second)
            } else {
                FinOSeKYC.sendErrorResult(
                    EKYCErrorEvent.USER_CANCEL,
                    EKYCErrorResult.USER_CANCEL
                )
            }
        }
    }

    // -----------------------------------------------------------------------
    // FRAGMENT MANAGEMENT
    // -----------------------------------------------------------------------

    /** True when a back-stack entry named [tag] exists. */
    private fun hasBackStackEntry(tag: String): Boolean {
        val fm = supportFragmentManager
        for (i in 0 until fm.backStackEntryCount) {
            if (fm.getBackStackEntryAt(i).name == tag) return true
        }
        return false
    }

    /**
     * Pop the back stack down to the `FrontCapture` entry, or clear it entirely
     * when there is no such entry. Returns the front-capture fragment.
     */
    private fun popToFrontCaptureScreen(): CardCaptureFragment? {
        val fm = supportFragmentManager
        if (hasBackStackEntry("FrontCapture")) {
            // Flag 0 keeps the FrontCapture entry, so the front capture fragment ends up on top.
            fm.popBackStackImmediate("FrontCapture", 0)
        } else {
            // No FrontCapture entry means front capture was pushed as the root. Clearing the whole
            // stack brings it back.
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        return frontCaptureFragment
    }

    /**
     * Pop the back stack down to the `BackCapture` entry; without one, return to
     * front capture and push a fresh back capture. Returns the back-capture fragment.
     */
    private fun popToBackCaptureScreen(): CardCaptureFragment? {
        val fm = supportFragmentManager
        if (hasBackStackEntry("BackCapture")) {
            fm.popBackStackImmediate("BackCapture", 0)
            return backCaptureFragment
        }
        popToFrontCaptureScreen()
        showBackCapture()
        // Runs the queued push so the returned fragment is attached before the caller calls
        // showError on it.
        fm.executePendingTransactions()
        return backCaptureFragment
    }

    /**
     * Replace the visible [containerId] fragment with [fragment], optionally
     * adding the transaction to the back stack under [tag] (or the class name).
     */
    private fun pushFragment(
        fragment: Fragment,
        addToBackStack: Boolean,
        tag: String? = null,
    ) {
        val transaction = supportFragmentManager
            .beginTransaction()
            .replace(containerId, fragment)
        if (addToBackStack) transaction.addToBackStack(tag ?: fragment::class.java.simpleName)
        // Navigation can happen from async SDK callbacks after state is saved. The commit is
        // allowed to lose state instead of throwing.
        transaction.commitAllowingStateLoss()
    }

    private fun popBack() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            cancel()
        }
    }

    // -----------------------------------------------------------------------
    // LOADING
    // -----------------------------------------------------------------------

    private fun showLoading(msg: String? = null) {
        loadingOverlay?.show(msg)
    }

    private fun hideLoading() {
        loadingOverlay?.hide()
    }

    // -----------------------------------------------------------------------
    // LIFECYCLE
    // -----------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onBackPressedDispatcher.addCallback(this, backCallback)

        // Lets the SDK end this session with an error from outside the activity.
        FinOSeKYC.activeSessionDismisser = { event, errorResult ->
            lastFailure = Pair(event, errorResult)
            isFinalResultSent = true
            FinOSeKYC.sendErrorResult(event, errorResult)
            finish()
        }

        // A security violation detected before the screen opened ends the session at once.
        val violation = FinOSeKYC.pendingSecurityViolation
        if (violation != null) {
            FinOSeKYC.pendingSecurityViolation = null
            // The dismisser records the failure, marks the result sent and finishes. It is then
            // cleared because this activity never becomes active.
            FinOSeKYC.activeSessionDismisser?.invoke(
                FinOSeKYC.securityEventForViolation(violation), violation,
            )
            FinOSeKYC.activeSessionDismisser = null
            return
        }

        // Block screenshots unless this is a debuggable build with debug logging enabled.
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0 ||
            !GeneratedDevConfig.enableDebugLogging
        ) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE,
            )
        }

        applyLanguageConfiguration()

        supportActionBar?.hide()

        val content = FrameLayout(this).apply {
            id = View.generateViewId(); layoutParams =
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        }
        // pushFragment places every screen in this generated container.
        containerId = content.id

        // Ignore touches while another window obscures this one.
        val root =
            FrameLayout(this).apply {
                layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                filterTouchesWhenObscured = true
                addView(content)
            }
        val overlay = EKLoadingOverlay(this)
        loadingOverlay = overlay
        root.addView(overlay, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        setContentView(root)

        lifecycleScope.launch(Dispatchers.IO) {
            FileUtils.clearImageCache(this@EKFinosActivity)
        }

        // On recreation the restored fragments stay and the flow does not restart.
        if (savedInstanceState == null) startFlow()
    }

    override fun onStop() {
        super.onStop()
        lifecycleScope.launch(Dispatchers.IO) { FileUtils.clearImageCache(this@EKFinosActivity) }
    }

    override fun onDestroy() {
        FinOSeKYC.activeSessionDismisser = null
        mainViewModel.cancelJob("JobFetchLastResultSync")
        // Stop any live NFC session so it can't outlive the activity.
        if (FinOSeKYCNfc.isScanningNFC()) {
            FinOSeKYCNfc.cancelNFCSilently()
        }
        FinOSeKYCOcr.cancelAndClearSession()
        // Invalidate in-flight generations so a late callback can't touch the (now dead)
        // activity, and cancel pending liveness/face requests.
        FinOSeKYCLiveness.cancelPendingRequest()
        FinOSeKYCFaceService.cancelPendingRequest()
        // Bumped so late OCR, NFC/C06 and selfie callbacks drop themselves instead of touching the
        // destroyed activity.
        ocrGeneration++
        nfcGeneration++
        selfieGeneration++
        pendingBackOcr = null
        pendingCompleteAfterC06 = false
        FileUtils.deleteSafely(frontFile)
        FileUtils.deleteSafely(backFile)
        FileUtils.deleteSafely(selfieFile)
        FileUtils.deleteSafely(faceIdImagePath)
        frontFile = null
        backFile = null
        selfieFile = null
        faceIdImagePath = null
        // Release the in-memory thumbnail references only; they are not recycled here.
        frontThumbnail = null
        backThumbnail = null
        selfieThumbnail = null
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        // Leaving through system finish without a result reports the last failure, or USER_CANCEL.
        if (isFinishing && !isFinalResultSent) {
            sendCancelResultIfNeeded()
        }
        FileUtils.clearImageCache(this)
    }

    override fun onPause() {
        // The NFC foreground hooks are registered only for flows that include NFC.
        super.onPause(); if (flowHasNfc()) FinOSeKYC.onPauseNfc(this)
    }

    override fun onNewIntent(intent: Intent) {
        // setIntent keeps getIntent() in step with the NFC tag intent just received.
        super.onNewIntent(intent); setIntent(intent); if (flowHasNfc()) FinOSeKYC.onNewIntentNfc(
        intent
    )
    }

    // -----------------------------------------------------------------------
    // LANGUAGE
    // -----------------------------------------------------------------------

    private fun applyLanguageConfiguration() {
        val lang = SDKFinOS.ekycConfigSDK.optionConfig?.language ?: return
        if (lang.isBlank()) return
        try {
            val locale = Locale.forLanguageTag(lang)
            // Changes the process default locale too, which also affects the date formats used on
            // the result screens.
            Locale.setDefault(locale)
            val config = Configuration(resources.configuration)
            config.setLocale(locale)
            @Suppress("DEPRECATION") resources.updateConfiguration(
            config,
            resources.displayMetrics
        )
            EKLog.d(TAG, "Applied language: $lang")
        } catch (e: Exception) {
            EKLog.w(TAG, "Failed to apply language: ${e.message}")
        }
    }

    override fun onBackPressed() {
        // Delegate to the single back-handler.
        handleBack()
    }


    /**
     * Candidate JSON payloads in a result string: the original string plus the
     * values found under `data` / `nfc_data` / `nfcInfo` / `nfcResponse` /
     * `result` / `details`, without duplicates.
     */
    internal fun payloadCandidates(raw: String?): List<String> {
        if (raw.isNullOrBlank()) return emptyList()
        // The raw string comes first so a direct parse is tried before the nested values.
        // distinct() stops the same payload being parsed twice.
        val out = mutableListOf(raw)
        runCatching { JSONObject(raw) }.getOrNull()?.let { root ->
            listOf("data", "nfc_data", "nfcInfo", "nfcResponse", "result", "details")
                .forEach { key ->
                    when (val v = root.opt(key)) {
                        is String -> if (v.isNotBlank()) out += v
                        is JSONObject -> out += v.toString()
                        else -> {}
                    }
                }
        }
        return out.distinct()
    }

    /** Returns the first face image found in any payload candidate of [raw]. */
    internal fun extractNfcImage(raw: String): String? {
        for (payload in payloadCandidates(raw)) {
            val face = runCatching { JSONObject(payload) }.getOrNull()?.let { findFaceImageInJson(it) }
            if (face != null) return face
        }
        return null
    }

    /**
     * Extract a renderable image from a base64 DG2 value (an optional
     * `data:...;base64,` prefix is stripped):
     *   - data starting with a JPEG (FF D8 FF) or PNG signature is returned as is;
     *   - otherwise the bytes are scanned for a JPEG marker, a JPEG2000
     *     codestream (FF 4F FF 51) or a JP2 container signature, and the bytes
     *     from that offset are re-encoded as base64.
     * Returns `null` when no image is found or decoding fails.
     */
    internal fun extractJpegFromDg2Base64(dg2Base64: String): String? = try {
        // substringAfter returns the whole string when it has no comma, so bare base64 also works.
        val cleaned = dg2Base64.substringAfter(",") // strip optional data:image/...;base64, prefix
        val bytes = android.util.Base64.decode(cleaned, android.util.Base64.DEFAULT)
        when {
            // raw JPEG
            bytes.size >= 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte() -> cleaned
            // PNG
            bytes.size >= 8 && bytes[0] == 0x89.toByte() && bytes[1] == 0x50.toByte() && bytes[2] == 0x4E.toByte() -> cleaned
            else -> {
                var result: String? = null
                // embedded JPEG
                for (i in 0 until bytes.size - 3) {
                    if (bytes[i] == 0xFF.toByte() && bytes[i + 1] == 0xD8.toByte() && bytes[i + 2] == 0xFF.toByte()) {
                        result = android.util.Base64.encodeToString(
                            bytes.copyOfRange(i, bytes.size),
                            android.util.Base64.NO_WRAP
                        )
                        break
                    }
                }
                // JPEG2000 codestream
                if (result == null) {
                    for (i in 0 until bytes.size - 4) {
                        if (bytes[i] == 0xFF.toByte() && bytes[i + 1] == 0x4F.toByte() &&
                            bytes[i + 2] == 0xFF.toByte() && bytes[i + 3] == 0x51.toByte()
                        ) {
                            result = android.util.Base64.encodeToString(
                                bytes.copyOfRange(i, bytes.size),
                                android.util.Base64.NO_WRAP
                            )
                            break
                        }
                    }
                }
                // JP2 container
                if (result == null) {
                    val signature = byteArrayOf(0x00, 0x00, 0x00, 0x0C, 0x6A, 0x50, 0x20, 0x20)
                    for (i in 0 until bytes.size - signature.size) {
                        if (signature.indices.all { bytes[i + it] == signature[it] }) {
                            result = android.util.Base64.encodeToString(
                                bytes.copyOfRange(i, bytes.size),
                                android.util.Base64.NO_WRAP
                            )
                            break
                        }
                    }
                }
                result
            }
        }
    } catch (_: Throwable) {
        null
    }

    override fun onResume() {
        super.onResume(); if (flowHasNfc()) FinOSeKYC.onResumeNfc(this)
        // Show an OCR warning that was deferred while the fragment state was saved.
        val deferred = deferredOcrFailure
        if (deferred != null) {
            deferredOcrFailure = null
            val (isBack, err) = deferred
            surfaceOcrWarning(isBack, err)
        }
        // Finish a completion that waited for C06, or for saved state, while the activity was in the background.
        if (pendingCompleteAfterC06 && c06State != ScanState.PENDING) resumeAfterC06()
    }
}
