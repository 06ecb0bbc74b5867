/*
 * Checks the rules behind FinOSeKYC's starts. With several module configs set, only the first in
 * the order NFC, OCR, C06, liveness, face runs, and a blank key or a flow without its config ends
 * in SDK_START_ERROR. In a UI session the callbacks survive step errors but are dropped after
 * SDK_END_SUCCESS, USER_CANCEL or a failed sdk/init. The builder start opens the SDK screen.
 * settle keeps the looper running after the expected outcome, so any extra callback shows up in
 * the equality checks that follow.
 */
package finos.sdk.ekyc

import android.app.Activity
import finos.sdk.core.constant.SDKFinOS
import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.define.EKYCEvent
import finos.sdk.core.define.EkycFlow
import finos.sdk.core.model.response.SDKEkycResult
import finos.sdk.core.model.sdk.config.AppKeyConfig
import finos.sdk.core.model.sdk.config.EKYCConfigSDK
import finos.sdk.testing.TestHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules FinOSeKYC's starts rest on: which module runs, when a start is refused, how long callbacks live. */
@RunWith(RobolectricTestRunner::class)
class ModuleStartRulesTest : EkycHostBase() {

    /**
     * A start that passes its checks sends this event before anything else.
     */
    private val started = EKYCEvent.SDK_START_SUCCESS

    @Test
    fun onlyTheFirstEnabledModuleRunsInOrderNfcOcrC06LivenessFace() {
        val card = photo("card.jpg")
        val selfie = photo("selfie.jpg")
        val ocr = cardFront(card)
        val c06 = holderC06()
        val liveness = selfie(selfie)
        val face = faces(selfie, card)

        // NFC comes first; it needs an activity, so this start ends there.
        val nfcFirst = start(config(nfc = holderNfc(), ocr = ocr, c06 = c06, liveness = liveness, face = face))
        // NFC wins even though every other module is configured. Its error comes after
        // SDK_START_SUCCESS and no other module runs.
        assertEquals(EKYCErrorEvent.SDK_START_ERROR, nfcFirst.firstError().first)
        settle()
        assertEquals(nfcFirst.toString(), listOf(started), nfcFirst.eventNames)

        // Each call leaves out the previous winner, so the next module in the order becomes first
        // and must be the only one to report.
        expectOnly(EKYCEvent.OCR_SUCCESS, config(ocr = ocr, c06 = c06, liveness = liveness, face = face))
        expectOnly(EKYCEvent.C06_SUCCESS, config(c06 = c06, liveness = liveness, face = face))
        expectOnly(EKYCEvent.LIVENESS_EVENT, config(liveness = liveness, face = face))
    }

    @Test
    fun blankKeyOrMissingModuleConfigEndsInStartError() {
        val noKey = Recorder()
        // A blank key is refused before the start is reported. Unlike the missing-config case, no
        // events arrive at all.
        FinOSeKYC.startEkyc(EKYCConfigSDK(appKey = AppKeyConfig(" "), ocrConfig = cardFront(photo("card.jpg"))), noKey.success, noKey.error)
        assertEquals(EKYCErrorEvent.SDK_START_ERROR to EKYCErrorResult.SDK_START_ERROR, noKey.firstError())
        settle()
        assertEquals(noKey.toString(), emptyList<Any>(), noKey.events)

        // Each module asked for without its own config.
        for (flow in listOf(EkycFlow.ocr, EkycFlow.c06, EkycFlow.liveness, EkycFlow.faceService)) {
            // The flow names the module but no config for it is given.
            val run = start(config(flow = flow))
            assertEquals("$flow", EKYCErrorEvent.SDK_START_ERROR to EKYCErrorResult.SDK_START_ERROR, run.firstError())
            // Here SDK_START_SUCCESS does come first: the missing module config is found only
            // after the start was reported.
            assertEquals("$flow", listOf(started), run.eventNames)
        }
    }

    @Test
    fun uiCallbacksAreClearedOnEndSuccessAndUserCancel() {
        val ends = mapOf<String, () -> Unit>(
            "SDK_END_SUCCESS" to { FinOSeKYC.sendResult(EKYCEvent.SDK_END_SUCCESS, SDKEkycResult()) },
            "USER_CANCEL" to { FinOSeKYC.sendErrorResult(EKYCErrorEvent.USER_CANCEL, EKYCErrorResult.USER_CANCEL) },
        )
        for ((name, end) in ends) {
            // Each ending gets a fresh UI session, so callbacks from the previous round are not
            // involved.
            val run = startUi()
            // A step's error keeps both callbacks, so the step can be retried.
            FinOSeKYC.sendErrorResult(EKYCErrorEvent.OCR_ERROR, EKYCErrorResult.OCR_ERROR)
            FinOSeKYC.sendResult(EKYCEvent.OCR_SUCCESS, SDKEkycResult())
            // Once the session has ended, the later success and error below reach nobody.
            end()
            FinOSeKYC.sendResult(EKYCEvent.OCR_SUCCESS, SDKEkycResult())
            FinOSeKYC.sendErrorResult(EKYCErrorEvent.OCR_ERROR, EKYCErrorResult.OCR_ERROR)

            val ended = name == "SDK_END_SUCCESS"
            // For SDK_END_SUCCESS the events are start, OCR_SUCCESS and SDK_END_SUCCESS, and the
            // only error is OCR_ERROR. For USER_CANCEL the events stop at OCR_SUCCESS, and the
            // errors are OCR_ERROR then USER_CANCEL.
            assertEquals(name, listOf(started, EKYCEvent.OCR_SUCCESS) + listOfNotNull(EKYCEvent.SDK_END_SUCCESS.takeIf { ended }), run.eventNames)
            assertEquals(name, listOf(EKYCErrorEvent.OCR_ERROR) + listOfNotNull(EKYCErrorEvent.USER_CANCEL.takeIf { !ended }), run.errors.map { it.first })
        }
    }

    @Test
    fun failedSdkInitEndsTheUiSessionAndClearsCallbacks() {
        // The backend is stopped before the start, so the background sdk/init fails.
        backend.stop()
        val run = startUi()
        assertEquals(EKYCErrorEvent.SDK_START_ERROR, run.firstError().first)
        FinOSeKYC.sendResult(EKYCEvent.OCR_SUCCESS, SDKEkycResult())
        FinOSeKYC.sendErrorResult(EKYCErrorEvent.OCR_ERROR, EKYCErrorResult.OCR_ERROR)
        assertEquals(listOf(started), run.eventNames)
        // After the init error, the later calls are ignored, so exactly one error is recorded.
        assertEquals(run.toString(), 1, run.errors.size)
    }

    @Test
    fun builderStartOpensTheSdkScreenWithItsSettings() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val run = Recorder()
        // The builder's flow order is kept: OCR then liveness.
        FinOSeKYC.configure().appKey(APP_KEY).flow(EkycFlow.ocr, EkycFlow.liveness).start(host, run.success, run.error)

        assertEquals(run.toString(), listOf(started), run.eventNames)
        assertEquals("finos.sdk.ekyc.sdkui.EKFinosActivity", shadowOf(host).nextStartedActivity?.component?.className)
        assertEquals(listOf(EkycFlow.ocr, EkycFlow.liveness), SDKFinOS.ekycConfigSDK.effectiveFlow)
        // The test waits for the background sdk/init, so a late init error would still be caught
        // by the assertion below.
        TestHost.awaitBackgroundSdkInit { run.errors.isNotEmpty() }
        assertEquals(run.toString(), emptyList<Any>(), run.errors)

        // The SDK screen needs an activity to start from.
        val noActivity = Recorder()
        // The application context is not an activity, so the screen cannot open and the start is
        // refused.
        FinOSeKYC.configure().appKey(APP_KEY).start(TestHost.app, noActivity.success, noActivity.error)
        assertEquals(EKYCErrorEvent.SDK_START_ERROR, noActivity.firstError().first)
    }

    /** The UI flow started from an activity, as FinOSeKYC starts it; the SDK screen itself is not run. */
    private fun startUi(): Recorder {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        return Recorder().also {
            // compulsoryFlow lists OCR but no OCR config is given, because the SDK screen collects
            // the input.
            FinOSeKYC.startEkyc(EKYCConfigSDK(appKey = AppKeyConfig(APP_KEY), compulsoryFlow = listOf(EkycFlow.ocr)), it.success, it.error, host)
            // Returns once the background sdk/init is done or an error has arrived.
            TestHost.awaitBackgroundSdkInit { it.errors.isNotEmpty() }
        }
    }

    private fun expectOnly(event: EKYCEvent, config: EKYCConfigSDK) {
        val run = start(config)
        // The Recorder throws if the event does not come. settle then lets any unexpected extra
        // callbacks arrive before the lists are compared.
        run.result(event)
        settle()
        assertEquals(run.toString(), listOf(started, event), run.eventNames)
        assertEquals(run.toString(), emptyList<Any>(), run.errors)
    }

    /** Gives a start that went wrong time to send more than it should. */
    private fun settle() {
        // The condition never holds, so idleUntil runs the looper for the full limit given by its
        // argument. Its false result is ignored.
        TestHost.idleUntil(1) { false }
    }
}
