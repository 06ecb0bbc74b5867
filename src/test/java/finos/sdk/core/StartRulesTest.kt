/*
 * Checks what FinOSeKYC.quickStart and startEkyc do before any flow runs. A refused argument
 * reaches only the error callback, and a key given to quickStart is still in SDKFinOS's config
 * after the start. A host package outside allowedPackageNames stops the start with a tampered
 * error and opens no screen. The events and errors lists are filled by the callbacks each test
 * passes in, and TestHost.reset clears SDK state after every test.
 */
package finos.sdk.core

import android.app.Activity
import finos.sdk.core.callback.EkycErrorCallback
import finos.sdk.core.callback.EkycSuccessCallback
import finos.sdk.core.constant.SDKFinOS
import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.define.EKYCEvent
import finos.sdk.core.define.EkycFlow
import finos.sdk.core.di.KoinBridge
import finos.sdk.core.model.sdk.config.AppKeyConfig
import finos.sdk.core.model.sdk.config.EKYCConfigSDK
import finos.sdk.core.model.sdk.config.OptionConfig
import finos.sdk.ekyc.FinOSeKYC
import finos.sdk.testing.TestHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** How the host's start calls are checked before any flow runs, and what they keep. */
@RunWith(RobolectricTestRunner::class)
class StartRulesTest {

    /**
     * JUnit creates a new instance for each test, so both lists start empty in every test.
     */
    private val events = mutableListOf<EKYCEvent>()
    private val errors = mutableListOf<Pair<EKYCErrorEvent, EKYCErrorResult>>()

    @After
    fun tearDown() = TestHost.reset()

    @Test
    fun quickStartRejectsBlankKeyAndBadLanguageThroughErrorCallback() {
        val success = EkycSuccessCallback { event, _ -> events += event }
        val error = EkycErrorCallback { event, result -> errors += event to result }

        // TestHost.initSdk is not called first, so these checks are expected to run without any
        // SDK set-up.
        FinOSeKYC.quickStart(TestHost.app, "  ", callbackSuccess = success, callbackError = error)
        FinOSeKYC.quickStart(TestHost.app, "key-1", language = "en US!", callbackSuccess = success, callbackError = error)

        // Both refusals are reported as SDK_START_ERROR. The message names the cause: it mentions
        // the key, or it repeats the bad language string exactly.
        assertEquals(listOf(EKYCErrorEvent.SDK_START_ERROR, EKYCErrorEvent.SDK_START_ERROR), errors.map { it.first })
        assertEquals(EKYCErrorResult.SDK_START_ERROR, errors[0].second)
        assertTrue(errors[0].second.message, errors[0].second.message.contains("key"))
        assertTrue(errors[1].second.message, errors[1].second.message.contains("en US!"))
        // A refused start sends no success event at all, not even SDK_START_SUCCESS.
        assertTrue(events.isEmpty())
    }

    @Test
    fun keyGivenToQuickStartSurvivesTheConfigItStarts() {
        // A running backend lets the background sdk/init finish. The finally block stops the
        // backend even when an assertion fails.
        val backend = TestHost.startBackend()
        try {
            TestHost.initSdk(backend)
            // quickStart opens the SDK screen from an activity, so a Robolectric activity is built
            // and set up.
            val host = Robolectric.buildActivity(Activity::class.java).setup().get()

            // quickStart stores the key, then starts a built config that carries none.
            FinOSeKYC.quickStart(
                host, appKey = "key-1", flow = listOf(EkycFlow.ocr), language = "en",
                callbackSuccess = { event, _ -> events += event },
                callbackError = { event, result -> errors += event to result },
            )

            // nextStartedActivity takes the intent that Robolectric recorded for the host.
            assertEquals("finos.sdk.ekyc.sdkui.EKFinosActivity", shadowOf(host).nextStartedActivity.component?.className)
            assertEquals("key-1", SDKFinOS.ekycConfigSDK.appKey?.appKey)
            assertEquals("en", SDKFinOS.ekycConfigSDK.optionConfig?.language)
            // The background sdk/init needs the key: it gets a session instead of ending the flow.
            assertTrue(TestHost.idleUntil { KoinBridge.currentSessionToken() != null || errors.isNotEmpty() })
            assertEquals(emptyList<Any>(), errors)
            // Exactly one success event is expected: the start itself, and nothing from the flow.
            assertEquals(listOf(EKYCEvent.SDK_START_SUCCESS), events)
        } finally {
            backend.stop()
        }
    }

    @Test
    fun packageOutsideAllowListEndsStartEkycWithTamperedError() {
        // The SDK has no backend here, so the package check must refuse the start before any
        // network call.
        TestHost.initSdk(null)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val config = EKYCConfigSDK(
            appKey = AppKeyConfig("key-1"),
            compulsoryFlow = listOf(EkycFlow.ocr),
            optionConfig = OptionConfig(allowedPackageNames = listOf("com.example.other")),
        )

        FinOSeKYC.startEkyc(config, { event, _ -> events += event }, { event, result -> errors += event to result }, host)

        // The test app's package is not in the allow-list. The only result is a tampered error,
        // with no events and no activity started.
        assertEquals(listOf(EKYCErrorEvent.SDK_TAMPERED to EKYCErrorResult.SDK_TAMPERED), errors)
        assertTrue(events.isEmpty())
        assertNull(shadowOf(host).nextStartedActivity)
    }
}
