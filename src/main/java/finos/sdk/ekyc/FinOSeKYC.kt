package finos.sdk.ekyc

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.annotation.Keep
import androidx.camera.lifecycle.ProcessCameraProvider
import com.blankj.utilcode.util.DeviceUtils
import finos.sdk.c06.FinOSeKYCC06
import finos.sdk.core.callback.EkycErrorCallback
import finos.sdk.core.callback.EkycSuccessCallback
import finos.sdk.core.constant.GeneratedDevConfig
import finos.sdk.core.constant.SDKEnv
import finos.sdk.core.constant.SDKFinOS
import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.define.EKYCEvent
import finos.sdk.core.define.EkycFlow
import finos.sdk.core.define.MockScenario
import finos.sdk.core.di.KoinBridge
import finos.sdk.core.log.SDKEventLogger
import finos.sdk.core.model.response.SDKEkycResult
import finos.sdk.core.model.response.SDKImageResultModel
import finos.sdk.core.model.sdk.config.AppKeyConfig
import finos.sdk.core.model.sdk.config.EKYCConfigSDK
import finos.sdk.core.security.EKSecurityManager
import finos.sdk.core.utils.EKLog
import finos.sdk.core.validation.SDKInputValidator
import finos.sdk.core.validation.ValidationResult
import finos.sdk.ekyc.sdkui.ui.finos.design.SDKTheme
import finos.sdk.faceservice.FinOSeKYCFaceService
import finos.sdk.liveness.FinOSeKYCLiveness
import finos.sdk.nfc.FinOSeKYCNfc
import finos.sdk.nfc.SecurityProviderInitializer
import finos.sdk.obfuscated.ekyc.EkycTransactionViewModel
import finos.sdk.obfuscated.ekyc.FetchTransactionResultLambda
import finos.sdk.obfuscated.ekyc.FetchTransactionsHandler
import finos.sdk.obfuscated.ekyc.SdkBootstrapJob
import finos.sdk.obfuscated.ekyc.SdkBootstrapWithCallbacksJob
import finos.sdk.obfuscated.ekyc.startEkycSession
import finos.sdk.ocr.FinOSeKYCOcr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidFileProperties
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.error.KoinApplicationAlreadyStartedException
import org.koin.core.logger.Level
import org.koin.core.module.Module
import org.koin.java.KoinJavaComponent

/**
 * FinOS eKYC — Main SDK Entry Point
 *
 * Main API:
 *  • initSDKEkyc — initialize DI
 *  • quickStart   — start eKYC (init DI + start flow)
 *  • configure    — builder for custom configuration
 */
@Keep
object FinOSeKYC {

    /**
     * Resolved lazily on first use, so Koin must be started before the transaction history calls.
     */
    private val mainViewModel: EkycTransactionViewModel by KoinJavaComponent.inject(EkycTransactionViewModel::class.java)

    private var ekycCallback: ((EKYCEvent, SDKEkycResult?) -> Unit)? = null
    private var ekycErrorCallback: ((EKYCErrorEvent, EKYCErrorResult) -> Unit)? = null

    /**
     * Security violation reported while no running session could receive it.
     */
    @Volatile
    internal var pendingSecurityViolation: EKYCErrorResult? = null

    /**
     * Ends the currently running session with an error, if a session is bound.
     * Cleared once it has been used for a security violation.
     */
    internal var activeSessionDismisser: ((EKYCErrorEvent, EKYCErrorResult) -> Unit)? = null

    /**
     * Shared SDK-start gate for the single-module flows (OCR, NFC, C06,
     * Liveness, FaceService).
     *
     * [onSuccessStart] is invoked only after the appKey check passes and the session
     * bootstrap is ready. If appKey is blank, the gate emits
     * `SDK_START_ERROR`/`SDK_START_ERROR` and aborts.
     */
    private fun checkSdkAndStart(
        ekycConfigSDK: EKYCConfigSDK,
        callbackSuccess: (EKYCEvent, SDKEkycResult?) -> Unit,
        callbackError: (EKYCErrorEvent, EKYCErrorResult) -> Unit,
        onSuccessStart: () -> Unit
    ) {
        // The key in the passed config wins only when non-blank; otherwise the global config key
        // is used, and blank ends as "". For example, appKey "  " in ekycConfigSDK with "abc" in
        // SDKFinOS resolves to "abc".
        val appKey = ekycConfigSDK.appKey?.appKey?.takeIf { it.isNotBlank() }
            ?: SDKFinOS.ekycConfigSDK.appKey?.appKey ?: ""
        if (appKey.isBlank()) {
            callbackError(
                EKYCErrorEvent.SDK_START_ERROR,
                EKYCErrorResult.SDK_START_ERROR
            )
            return
        }
        // SDK_START_SUCCESS is sent only once the bootstrap reports ready, and always before the
        // module is started.
        bootstrapSession(callbackError) {
            callbackSuccess(EKYCEvent.SDK_START_SUCCESS, SDKEkycResult())
            onSuccessStart()
        }
    }

    /**
     * Runs the sdk/init bootstrap on the main dispatcher, then [onReady];
     * failures are reported through [callbackError].
     *
     * In sandbox mode this returns immediately after calling [onReady].
     */
    private fun bootstrapSession(
        callbackError: (EKYCErrorEvent, EKYCErrorResult) -> Unit,
        onReady: () -> Unit
    ) {
        // In sandbox mode onReady runs synchronously on the caller's thread, not on the main
        // dispatcher.
        if (GeneratedDevConfig.enableSandboxMode) {
            EKLog.d("FinOSeKYC", "🧪 Sandbox mode active — skipping sdk/init network bootstrap")
            onReady()
            return
        }
        // The job receives onReady and callbackError and decides which of them runs.
        CoroutineScope(Dispatchers.Main).launch(block = SdkBootstrapWithCallbacksJob(onReady, callbackError))
    }

    /**
     * Background-only sdk/init for paths that don't wait on the network to open
     * the eKYC UI.
     *
     * Skipped in sandbox mode, like [bootstrapSession].
     */
    private fun bootstrapSessionBackground(
        callbackError: (EKYCErrorEvent, EKYCErrorResult) -> Unit
    ) {
        // Sandbox mode sends no network bootstrap at all on this path.
        if (GeneratedDevConfig.enableSandboxMode) {
            EKLog.d("FinOSeKYC", "🧪 Sandbox mode active — skipping background sdk/init network bootstrap")
            return
        }
        CoroutineScope(Dispatchers.Main).launch { SdkBootstrapJob().run() }
    }

    /**
     * Routes a [EKSecurityManager] detection to the matching error event;
     * anything not listed maps to `SDK_START_ERROR`.
     */
    private fun securityEventFor(result: EKYCErrorResult): EKYCErrorEvent = when (result) {
        EKYCErrorResult.DEVICE_JAILBROKEN -> EKYCErrorEvent.DEVICE_JAILBROKEN
        // Hook detection and dynamic analysis share one event; the result still tells them apart.
        EKYCErrorResult.DEVICE_HOOKED, EKYCErrorResult.DEVICE_DYNAMIC_ANALYSIS ->
            EKYCErrorEvent.DEVICE_HOOKED
        EKYCErrorResult.SDK_TAMPERED -> EKYCErrorEvent.SDK_TAMPERED
        EKYCErrorResult.DEVICE_VIRTUAL_CAMERA -> EKYCErrorEvent.DEVICE_VIRTUAL_CAMERA
        EKYCErrorResult.RISK_SUSPECTED_VIRTUAL_FEED -> EKYCErrorEvent.RISK_SUSPECTED_VIRTUAL_FEED
        else -> EKYCErrorEvent.SDK_START_ERROR
    }

    private fun startEkycNFC(
        activity: Activity,
        ekycConfigSDK: EKYCConfigSDK,
        callbackSuccess: (EKYCEvent, SDKEkycResult?) -> Unit,
        callbackError: (EKYCErrorEvent, EKYCErrorResult) -> Unit
    ) {
        // The module's own event and error details are replaced. Every success is reported as
        // SCAN_NFC_SUCCESS with its data, and every error as NFC_ERROR / SCAN_NFC_ERROR.
        FinOSeKYCNfc.startEkyc(
            activity = activity, ekycConfigSDK = ekycConfigSDK, callbackOnStart = {
            callbackSuccess(EKYCEvent.SCAN_NFC_START, null)
            }, callbackSuccess = { event: EKYCEvent, data ->
                callbackSuccess(EKYCEvent.SCAN_NFC_SUCCESS, data)
            }, callbackError = { errorEvent: EKYCErrorEvent, error: EKYCErrorResult ->
                callbackError(EKYCErrorEvent.NFC_ERROR, EKYCErrorResult.SCAN_NFC_ERROR)
            }
        )
    }

    private fun startEkycOCR(
        ekycConfigSDK: EKYCConfigSDK,
        callbackSuccess: (EKYCEvent, SDKEkycResult?) -> Unit,
        callbackError: (EKYCErrorEvent, EKYCErrorResult) -> Unit
    ) {

        FinOSeKYCOcr.startEkyc(
            ekycConfigSDK = ekycConfigSDK,
            callbackSuccess = callbackSuccess,
            callbackError = callbackError
        )
    }

    private fun startEkycCheckC06(
        ekycConfigSDK: EKYCConfigSDK,
        callbackSuccess: (EKYCEvent, SDKEkycResult?) -> Unit,
        callbackError: (EKYCErrorEvent, EKYCErrorResult) -> Unit
    ) {
        FinOSeKYCC06.startEkyc(
            ekycConfigSDK = ekycConfigSDK,
            callbackSuccess = callbackSuccess,
            callbackError = callbackError
        )
    }

    private fun startEkycLiveness(
        ekycConfigSDK: EKYCConfigSDK,
        callbackSuccess: (EKYCEvent, SDKEkycResult?) -> Unit,
        callbackError: (EKYCErrorEvent, EKYCErrorResult) -> Unit
    ) {
        FinOSeKYCLiveness.startEkyc(
            ekycConfigSDK = ekycConfigSDK,
            callbackSuccess = callbackSuccess,
            callbackError = callbackError
        )
    }

    private fun startEkycCheckFaceService(
        ekycConfigSDK: EKYCConfigSDK,
        callbackSuccess: (EKYCEvent, SDKEkycResult?) -> Unit,
        callbackError: (EKYCErrorEvent, EKYCErrorResult) -> Unit
    ) {

        FinOSeKYCFaceService.startEkyc(
            ekycConfigSDK = ekycConfigSDK,
            callbackSuccess = callbackSuccess,
            callbackError = callbackError
        )

    }

    /**
     * Quick start — the minimal 1-line entry point.
     *
     * ```java
     * FinOSeKYC.quickStart(this, appKey, callbackSuccess, callbackError);
     * ```
     *
     * ```kotlin
     * FinOSeKYC.quickStart(context, appKey, { event, result -> }, { event, error -> })
     * ```
     *
     * @param context Application or Activity context
     * @param appKey Your app key
     */
    @JvmStatic
    @JvmOverloads
    fun quickStart(
        context: Context,
        appKey: String = "",
        flow: List<EkycFlow> = emptyList(),
        language: String = "vi",
        env: SDKEnv = SDKFinOS.sdkEnv,
        callbackSuccess: EkycSuccessCallback,
        callbackError: EkycErrorCallback
    ) {
        // Adapts the Java callback interfaces to lambdas. The default theme and no session token
        // or transaction ID are passed.
        quickStart(
            context = context,
            appKey = appKey,
            flow = flow,
            language = language,
            env = env,
            theme = SDKTheme.default,
            sessionToken = null,
            transactionId = null,
            callbackSuccess = { event, result -> callbackSuccess.onSuccess(event, result) },
            callbackError = { event, error -> callbackError.onError(event, error) }
        )
    }

    /** Java overload with optional sessionToken + transactionId. */
    @JvmStatic
    fun quickStart(
        context: Context,
        appKey: String = "",
        flow: List<EkycFlow> = emptyList(),
        language: String = "vi",
        env: SDKEnv = SDKFinOS.sdkEnv,
        sessionToken: String? = null,
        transactionId: String? = null,
        callbackSuccess: EkycSuccessCallback,
        callbackError: EkycErrorCallback
    ) {
        // The same adaptation, also forwarding sessionToken and transactionId.
        quickStart(
            context = context,
            appKey = appKey,
            flow = flow,
            language = language,
            env = env,
            theme = SDKTheme.default,
            sessionToken = sessionToken,
            transactionId = transactionId,
            callbackSuccess = { event, result -> callbackSuccess.onSuccess(event, result) },
            callbackError = { event, error -> callbackError.onError(event, error) }
        )
    }

    /**
     * Enable or disable logging of backend response bodies.
     * Set to true to display full responses from backend in Logcat.
     */
    fun setNetworkLoggingEnabled(enabled: Boolean) {
        // A process-wide flag that applies to every later request.
        GeneratedDevConfig.enableNetworkLogging = enabled
    }

    /**
     * Enable or disable debug logs for SDK internal tasks (commands, processes, and state).
     * Set to true to display detailed debug information in Logcat.
     */
    fun setDebugLoggingEnabled(enabled: Boolean) {
        GeneratedDevConfig.enableDebugLogging = enabled
    }

    /**
     * Enable or disable Sandbox Mode (Giả lập kết quả eKYC trả về).
     * Trả về dữ liệu mock theo kịch bản [scenario], mặc định `successFullNfc`.
     * Rất tiện lợi để test luồng trả về cho host-app không cần máy thật.
     */
    fun setSandboxMode(enabled: Boolean, scenario: MockScenario = MockScenario.successFullNfc) {
        GeneratedDevConfig.enableSandboxMode = enabled
        // The scenario is stored even when sandbox mode is being disabled.
        GeneratedDevConfig.mockScenario = scenario
        EKLog.i("FinOSeKYC", "🧪 Sandbox Mode set: enabled=$enabled, scenario=$scenario")
    }

    /** Set SDK environment. Returns the resolved env. */
    fun setEnv(env: SDKEnv): SDKEnv = SDKFinOS.setEnv(env)

    /** Get current SDK environment. */
    fun getEnv(): SDKEnv = SDKFinOS.sdkEnv

    /** Set transaction ID. */
    fun setTransactionId(transactionId: String? = null): String =
        SDKFinOS.setTransactionId(transactionId)

    /**
     * Inject session token.
     * transactionId, when provided and not blank, is also set on [SDKFinOS].
     */
    fun setSessionToken(
        sessionToken: String,
        transactionId: String? = null,
        expiresInSeconds: Long = 900
    ) {
        // A null or blank transactionId keeps the current one.
        if (!transactionId.isNullOrBlank()) {
            SDKFinOS.setTransactionId(transactionId)
        }
        // The default lifetime of 900 seconds is 15 minutes.
        KoinBridge.setSessionToken(sessionToken, expiresInSeconds)
    }

    /**
     * Init Koin DI and load the SDK modules.
     *
     * ```kotlin
     * FinOSeKYC.initSDKEkyc(application)
     * ```
     *
     * @param context  Application context.
     * @param env      SDK environment. Default reads from [SDKFinOS.sdkEnv].
     * @param listModule Optional Koin modules to load instead of the default SDK modules.
     * @param appKey   AppKey for the eKYC backend. Empty keeps whatever was set
     *                 via [SDKFinOS.updateConfig].
     * @param callbackSuccess  Called after Koin + SDK modules are loaded.
     */
    fun initSDKEkyc(
        context: Context,
        env: SDKEnv = SDKFinOS.sdkEnv,
        listModule: List<Module>? = null,
        appKey: String = "",
        callbackSuccess: () -> Unit = {}
    ) {
        if (appKey.isNotBlank()) {
            SDKFinOS.updateConfig(
                EKYCConfigSDK(appKey = AppKeyConfig(appKey))
            )
        }
        // Always assigned; the default keeps the current env.
        SDKFinOS.sdkEnv = env
        SecurityProviderInitializer.init()
        // Ensures a transaction ID exists before any flow starts.
        SDKFinOS.initDefaultTransactionId()

        // Security scan runs asynchronously; its result is not awaited here.
        EKSecurityManager.startAsyncScan(context)
        // No Koin context yet: start one and load the SDK modules into it.
        if (GlobalContext.getOrNull() == null) {
            try {
                startKoin {
                    androidLogger(if (GeneratedDevConfig.enableKoinLogging) Level.ERROR else Level.NONE)
                    androidContext(context.applicationContext)
                    androidFileProperties()
                    if (listModule != null) SDKEkycInit.load(listModule) else SDKEkycInit.load()
                    // Runs inside the startKoin block, after the modules are loaded and before
                    // startKoin returns. Callers chained on this callback therefore run
                    // synchronously.
                    callbackSuccess()
                }
            } catch (e: KoinApplicationAlreadyStartedException) {
                // Another start created the context between the check and startKoin; it is treated
                // as ready.
                callbackSuccess()
            }
        } else {
            // Koin is already running, so the modules are loaded into the existing context
            // instead.
            if (listModule != null) SDKEkycInit.load(listModule) else SDKEkycInit.load()
            callbackSuccess()
        }
    }

    /**
     * DEPRECATED — không cần gọi nữa.
     * Khởi tạo Koin sẵn trong memory và xin CameraX ProcessCameraProvider trước.
     */
    @Deprecated(
        message =
            "Not needed: SDK opens OCR UI instantly (0ms) and runs session bootstrap in the background."
    )
    fun preWarm(context: Context, appKey: String? = null) {
        // Lấy appKey fallback
        val key = if (!appKey.isNullOrBlank()) appKey
        else SDKFinOS.ekycConfigSDK.appKey?.appKey ?: ""

        // Only warm up if we have a valid key
        if (key.isNotBlank()) {
            // Only an explicit key is written back. A key taken from SDKFinOS is already stored
            // there.
            if (!appKey.isNullOrBlank()) {
                SDKFinOS.updateConfig(
                    EKYCConfigSDK(appKey = AppKeyConfig(key))
                )
            }

            // Pre-init Koin
            if (GlobalContext.getOrNull() == null) {
                try {
                    startKoin {
                        androidLogger(if (GeneratedDevConfig.enableKoinLogging) Level.ERROR else Level.NONE)
                        androidContext(context.applicationContext)
                        androidFileProperties()
                        SDKEkycInit.load()
                    }
                } catch (e: Throwable) {
                }
            }

            // In sandbox mode the warm-up makes no network calls.
            if (!GeneratedDevConfig.enableSandboxMode) {
                CoroutineScope(Dispatchers.IO).launch { startEkycSession() }
            }
        }

        // Pre-warm CameraX ProcessCameraProvider
        try {
            // Requesting the instance starts CameraX provider initialisation; this runs even
            // without a key. Failures are ignored because this is only a warm-up.
            ProcessCameraProvider.getInstance(context.applicationContext)
        } catch (_: Throwable) {
        }
    }

    /** Internal: map a security [EKYCErrorResult] to its [EKYCErrorEvent]. */
    internal fun securityEventForViolation(result: EKYCErrorResult): EKYCErrorEvent =
        securityEventFor(result)

    /** Stores the unified callback — ekycCallback = success, ekycErrorCallback = error.
     *  A null [errorCallback] keeps the current error callback. */
    fun setEkycCallback(
        callback: (EKYCEvent, SDKEkycResult?) -> Unit,
        errorCallback: ((EKYCErrorEvent, EKYCErrorResult) -> Unit)? = null
    ) {
        ekycCallback = callback
        // A null errorCallback keeps the current one rather than clearing it.
        errorCallback?.let { ekycErrorCallback = it }

    }

    /**
     * Forwards result to the stored callback.
     * ekycCallback is cleared only on SDK_END_SUCCESS (all steps done).
     */
    fun sendResult(event: EKYCEvent, result: SDKEkycResult?) {
        // The callback is cleared after it is invoked, so the receiver still gets SDK_END_SUCCESS
        // itself.
        ekycCallback?.invoke(event, result)
        // Clear everything on SDK_END_SUCCESS (all steps complete)
        if (event == EKYCEvent.SDK_END_SUCCESS) {
            ekycCallback = null
            ekycErrorCallback = null
        }
    }

    /**
     * Forwards only to the error callback. ekycCallback stays alive for retry.
     * Both are cleared on USER_CANCEL and SDK_START_ERROR.
     */
    fun sendErrorResult(event: EKYCErrorEvent, result: EKYCErrorResult) {
        ekycErrorCallback?.invoke(event, result)
        // Other error events keep both callbacks, so a retried step can still report through them.
        if (event == EKYCErrorEvent.USER_CANCEL
            || event == EKYCErrorEvent.SDK_START_ERROR
        ) {
            ekycCallback = null
            ekycErrorCallback = null
        }
    }


    /**
     * Start the eKYC flow with a fully-configured [EKYCConfigSDK].
     *
     * Runs the security checks first. A non-empty effective flow opens the SDK UI
     * (requires [activity]); otherwise the first enabled module is started:
     * NFC, OCR, C06, Liveness, FaceService.
     */
    fun startEkyc(
        ekycConfigSDK: EKYCConfigSDK,
        callbackSuccess: (EKYCEvent, SDKEkycResult?) -> Unit = { _, _ -> },
        callbackError: (EKYCErrorEvent, EKYCErrorResult) -> Unit = { _, _ -> },
        activity: Activity? = null
    ) {
        // The allow-lists below are read back from SDKFinOS after this update, not from the
        // argument.
        SDKFinOS.updateConfig(ekycConfigSDK)

        // Load SDK modules; failures are ignored.
        try {
            SDKEkycInit.load()
        } catch (_: Throwable) {
        }

        // Pass the configured allow-lists to the security manager.
        val allowedPackageNames = SDKFinOS.ekycConfigSDK.optionConfig?.allowedPackageNames ?: emptyList()
        val allowedSignatures = SDKFinOS.ekycConfigSDK.optionConfig?.allowedSignatures ?: emptyList()
        EKSecurityManager.configure(allowedPackageNames, allowedSignatures)

        // Any Context will do for the security checks; fall back to the one held by Koin.
        val context: Context? = activity ?: try {
            // Any Koin lookup failure, such as Koin not being started, yields null and skips
            // enforcement rather than aborting.
            KoinJavaComponent.getKoin().get<Context>()
        } catch (e: Exception) {
            null
        }

        if (context != null) {
            // The handler may fire off the main thread, so delivery is posted to the main looper.
            // The dismisser is read and cleared in the same main-thread task. That way a second
            // violation cannot dismiss the same session twice; it is kept as pending instead.
            EKSecurityManager.onSevereViolation = { violation ->
                Handler(Looper.getMainLooper()).post {
                    val dismisser = activeSessionDismisser
                    activeSessionDismisser = null
                    if (dismisser != null) {
                        // A bound session gets the violation directly and is ended with the mapped
                        // event.
                        dismisser(securityEventFor(violation), violation)
                    } else {
                        // No live session: keep the violation for later delivery.
                        pendingSecurityViolation = violation
                    }
                }
            }
            // Synchronous checks run before any UI, module or bootstrap is started. A returned
            // violation ends startEkyc with only the error callback fired.
            val violation = EKSecurityManager.performSynchronousEnforcement(context)
            if (violation != null) {
                callbackError(securityEventFor(violation), violation)
                return
            }
        } else {
            // Without a Context no violation handler is installed and the flow continues
            // unchecked.
            EKLog.w("FinOSeKYC", "Security enforcement skipped: no Context available")
        }

        // UI flow: EKFinosActivity hosts it; session bootstrap runs in the background.
        if (ekycConfigSDK.effectiveFlow.isNotEmpty()) {
            // The UI flow hosts its own activity and needs one to launch from.
            if (activity == null) {
                callbackError(
                    EKYCErrorEvent.SDK_START_ERROR,
                    EKYCErrorResult.SDK_START_ERROR
                )
                return
            }
            // Looked up by name, so the UI module can be absent from the build. Its absence
            // surfaces as ClassNotFoundException below.
            val activityClassName = "finos.sdk.ekyc.sdkui.EKFinosActivity"
            try {
                val activityClass = Class.forName(activityClassName)
                // The callbacks are stored before the activity starts, so results sent through
                // sendResult or sendErrorResult from the UI always find them.
                setEkycCallback(callbackSuccess, callbackError)
                activity.startActivity(Intent(activity, activityClass))
                // SDK_START_SUCCESS is reported as soon as the activity is launched, without
                // waiting for sdk/init. Bootstrap failures arrive later through callbackError.
                callbackSuccess(EKYCEvent.SDK_START_SUCCESS, SDKEkycResult())
            } catch (e: ClassNotFoundException) {
                EKLog.e(
                    "FinOSeKYC",
                    "$activityClassName not found — make sure Module/SDKUI is included.",
                    e
                )
                callbackError(
                    EKYCErrorEvent.SDK_START_ERROR,
                    EKYCErrorResult.SDK_START_ERROR
                )
                return
            }
            // Reached only after the activity launch succeeded. Every early return above skips the
            // bootstrap.
            bootstrapSessionBackground(callbackError)
            return
        }

        // Only the first enabled module runs, in the order NFC, OCR, C06, Liveness, FaceService.
        // With none enabled, only SDK_START_SUCCESS is sent.
        checkSdkAndStart(ekycConfigSDK, callbackSuccess, callbackError) {
            // Mỗi case gọi một hàm xử lý riêng, hàm này được truyền callback error event
            if (ekycConfigSDK.isNfcEnable) {
                activity ?: run {
                    // NFC needs an Activity. This error follows the SDK_START_SUCCESS already sent
                    // by checkSdkAndStart.
                    callbackError(
                        EKYCErrorEvent.SDK_START_ERROR,
                        EKYCErrorResult.SDK_START_ERROR
                    )
                    return@checkSdkAndStart
                }
                startEkycNFC(activity, ekycConfigSDK, callbackSuccess, callbackError)
            } else if (ekycConfigSDK.isOcrEnable) {
                startEkycOCR(ekycConfigSDK, callbackSuccess, callbackError)
            } else if (ekycConfigSDK.isC06Enable) {
                startEkycCheckC06(ekycConfigSDK, callbackSuccess, callbackError)
            } else if (ekycConfigSDK.isLivenessEnable) {
                startEkycLiveness(ekycConfigSDK, callbackSuccess, callbackError)
            } else if (ekycConfigSDK.isFaceServiceEnable) {
                startEkycCheckFaceService(ekycConfigSDK, callbackSuccess, callbackError)
            }
        }
    }




    /**
     * ============================ FUNCTIONS NFC =============================
     */

    /**
     * Forwards [Activity.onNewIntent] to the NFC module.
     */
    fun onNewIntentNfc(intent: Intent) {
        FinOSeKYCNfc.onNewIntentNfc(intent = intent)
    }

    /**
     * Forwards [Activity.onResume] to the NFC module.
     */
    fun onResumeNfc(activity: Activity) {
        FinOSeKYCNfc.onResumeNfc(activity = activity)
    }

    /**
     * Forwards [Activity.onPause] to the NFC module.
     */
    fun onPauseNfc(activity: Activity) {
        FinOSeKYCNfc.onPauseNfc(activity = activity)
    }

    /**
     * Gets the latest eKYC transaction with detail item.
     * Results are returned through callbackSuccess and callbackError
     */
    fun getLatestTransactionsHistoryDetail(
        transactionId: String = DeviceUtils.getAndroidID(),
        callbackSuccess: (EKYCEvent, SDKEkycResult?) -> Unit,
        callbackError: (EKYCErrorEvent, EKYCErrorResult) -> Unit
    ) {
        EKLog.d("FinOSeKYC", "getLatest started")
        // Without an explicit transactionId the device's Android ID is used as the lookup key.
        mainViewModel.syncLastResultDetail(
            transactionId,
            FetchTransactionResultLambda(callbackSuccess, callbackError)
        )
    }

    /**
     * Get result image of eKYC
     */
    fun getEkycImageResult(
        transactionId: String = DeviceUtils.getAndroidID(),
        callbackSuccess: (EKYCEvent, List<SDKImageResultModel>) -> Unit,
        callbackError: (EKYCErrorEvent, EKYCErrorResult) -> Unit
    ) {
        // Same default key as the history lookup; images arrive as a list through callbackSuccess.
        mainViewModel.syncImage(
            transactionId,
            FetchTransactionsHandler(callbackSuccess, callbackError)
        )
    }

    /**
     * Fluent builder entry point.
     */
    fun configure(): EkycBuilder = EkycBuilder()

    /**
     * Đầy đủ generic: appKey + flow + theme override + sessionToken/transactionId + callbacks.
     */
    fun quickStart(
        context: Context,
        appKey: String = "",
        flow: List<EkycFlow> = emptyList(),
        language: String = "vi",
        env: SDKEnv = SDKFinOS.sdkEnv,
        theme: SDKTheme = SDKTheme.default,
        sessionToken: String? = null,
        transactionId: String? = null,
        callbackSuccess: (EKYCEvent, SDKEkycResult?) -> Unit = { _, _ -> },
        callbackError: (EKYCErrorEvent, EKYCErrorResult) -> Unit = { _, _ -> }
    ) {
        // Host truyền sessionToken/transactionId → set trước khi start.
        // null/blank = giữ value hiện tại.
        if (!sessionToken.isNullOrBlank()) {
            // setSessionToken also applies transactionId when it is non-blank.
            setSessionToken(sessionToken, transactionId)
        } else if (!transactionId.isNullOrBlank()) {
            SDKFinOS.setTransactionId(transactionId)
        }

        // Set appKey TRƯỚC validate để validator đọc đúng value — appKey param ưu tiên hơn SDKFinOS hiện tại
        if (appKey.isNotBlank()) {
            SDKFinOS.updateConfig(
                EKYCConfigSDK(appKey = AppKeyConfig(appKey))
            )
        }

        // The validator reads the effective key from SDKFinOS. A blank appKey argument passes when
        // a key was configured earlier.
        val validation = SDKInputValidator.all(
            SDKInputValidator.apiKey(SDKFinOS.ekycConfigSDK.appKey?.appKey ?: ""),
            SDKInputValidator.language(language)
        )

        if (validation is ValidationResult.Error) {
            SDKEventLogger.logValidationError("quickStart", validation.result.message)
            callbackError(validation.event, validation.result)
            return
        }

        // Theme and env are applied only after validation passes. A rejected call leaves both
        // unchanged.
        SDKTheme.current = theme
        SDKFinOS.setEnv(env)

        val builder = EkycBuilder()
        // An empty flow list is not passed on, so the builder keeps its own flow setting.
        if (flow.isNotEmpty()) builder.flow(flow)
        builder.language(language)
        builder.environment(env)
        val sdk = builder.build()

        // A non-Activity context yields null here. startEkyc then fails with SDK_START_ERROR for a
        // non-empty flow or for NFC.
        val activity = context as? Activity

        // Skip initSDKEkyc when Koin is already started.
        if (GlobalContext.getOrNull() == null) {
            // initSDKEkyc calls its callback synchronously, so startEkyc still runs on this call's
            // thread.
            initSDKEkyc(context.applicationContext, env = env) {
                startEkyc(sdk, callbackSuccess, callbackError, activity)
            }
        } else {
            startEkyc(sdk, callbackSuccess, callbackError, activity)
        }
    }

    /**
     * Variant nhận prebuilt [EKYCConfigSDK]. SDK chỉ validate appKey rồi start flow.
     */
    fun quickStart(
        context: Context,
        ekycConfigSDK: EKYCConfigSDK,
        theme: SDKTheme = SDKTheme.default,
        callbackSuccess: (EKYCEvent, SDKEkycResult?) -> Unit,
        callbackError: (EKYCErrorEvent, EKYCErrorResult) -> Unit
    ) {
        // The same key resolution as checkSdkAndStart: a non-blank config key, else the global
        // key, else "".
        val appKey = ekycConfigSDK.appKey?.appKey?.takeIf { it.isNotBlank() }
            ?: SDKFinOS.ekycConfigSDK.appKey?.appKey ?: ""
        val validation = SDKInputValidator.apiKey(appKey)
        if (validation is ValidationResult.Error) {
            SDKEventLogger.logValidationError("ekycConfigSDK.appKey", validation.result.message)
            callbackError(validation.event, validation.result)
            return
        }

        SDKTheme.current = theme
        val activity = context as? Activity

        // Wrapped so it can run either immediately or after Koin is initialised.
        val startFlow = {
            startEkyc(
                ekycConfigSDK = ekycConfigSDK,
                callbackSuccess = callbackSuccess,
                callbackError = callbackError,
                activity = activity
            )
        }

        // initSDKEkyc is used only when no Koin context exists. Env is taken from SDKFinOS
        // unchanged.
        if (GlobalContext.getOrNull() == null) {
            initSDKEkyc(
                context = context.applicationContext,
                env = SDKFinOS.sdkEnv,
                callbackSuccess = { startFlow() }
            )
        } else {
            startFlow()
        }
    }

    /** OCR-only shortcut. */
    fun startOcr(
        context: Context,
        appKey: String = "",
        language: String = "vi",
        callbackSuccess: (EKYCEvent, SDKEkycResult?) -> Unit,
        callbackError: (EKYCErrorEvent, EKYCErrorResult) -> Unit
    ) = quickStart(
        context, appKey, listOf(EkycFlow.ocr), language,
        callbackSuccess = EkycSuccessCallback(callbackSuccess),
        callbackError = EkycErrorCallback(callbackError)
    )

    /** NFC-only shortcut. */
    fun startNfc(
        activity: Activity,
        appKey: String = "",
        language: String = "vi",
        callbackSuccess: (EKYCEvent, SDKEkycResult?) -> Unit,
        callbackError: (EKYCErrorEvent, EKYCErrorResult) -> Unit
    ) = quickStart(
        activity, appKey, listOf(EkycFlow.nfc), language,
        callbackSuccess = EkycSuccessCallback(callbackSuccess),
        callbackError = EkycErrorCallback(callbackError)
    )

    /** Liveness-only shortcut. */
    fun startLiveness(
        context: Context,
        appKey: String = "",
        language: String = "vi",
        callbackSuccess: (EKYCEvent, SDKEkycResult?) -> Unit,
        callbackError: (EKYCErrorEvent, EKYCErrorResult) -> Unit
    ) = quickStart(
        context, appKey, listOf(EkycFlow.liveness), language,
        callbackSuccess = EkycSuccessCallback(callbackSuccess),
        callbackError = EkycErrorCallback(callbackError)
    )

    /** FaceService-only shortcut. */
    fun startFaceService(
        context: Context,
        appKey: String = "",
        language: String = "vi",
        callbackSuccess: (EKYCEvent, SDKEkycResult?) -> Unit,
        callbackError: (EKYCErrorEvent, EKYCErrorResult) -> Unit
    ) = quickStart(
        context, appKey, listOf(EkycFlow.faceService), language,
        callbackSuccess = EkycSuccessCallback(callbackSuccess),
        callbackError = EkycErrorCallback(callbackError)
    )

    /** C06-only shortcut. */
    fun startC06(
        context: Context,
        appKey: String = "",
        language: String = "vi",
        callbackSuccess: (EKYCEvent, SDKEkycResult?) -> Unit,
        callbackError: (EKYCErrorEvent, EKYCErrorResult) -> Unit
    ) = quickStart(
        context, appKey, listOf(EkycFlow.c06), language,
        callbackSuccess = EkycSuccessCallback(callbackSuccess),
        callbackError = EkycErrorCallback(callbackError)
    )
}
