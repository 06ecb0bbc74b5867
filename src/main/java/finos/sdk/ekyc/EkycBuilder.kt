/*
 * Collects eKYC settings through chained setters, each of which returns the same builder, and
 * turns them into an EKYCConfigSDK in build. start first sets the chosen environment on FinOSeKYC,
 * then passes the built config, theme and callbacks to FinOSeKYC.quickStart, so the environment is
 * in place before the flow begins. Any field never set keeps the default held in its property.
 */
package finos.sdk.ekyc

import android.content.Context

import androidx.annotation.Keep

import finos.sdk.core.constant.SDKEnv
import finos.sdk.core.constant.SDKFinOS
import finos.sdk.core.define.AppIDType
import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.define.EKYCEvent
import finos.sdk.core.define.EkycFlow
import finos.sdk.core.define.SDKFaceDetectStatus
import finos.sdk.core.model.response.SDKEkycResult
import finos.sdk.core.model.sdk.config.AppKeyConfig
import finos.sdk.core.model.sdk.config.EKYCConfigSDK
import finos.sdk.core.model.sdk.config.LivenessConfig
import finos.sdk.core.model.sdk.config.OptionConfig
import finos.sdk.core.model.sdk.config.StyleConfig
import finos.sdk.ekyc.sdkui.ui.finos.design.SDKTheme

@Keep
class EkycBuilder {

    private var appKey: String? = null
    private var appKeyESign: String? = null
    /**
     * The default step order is OCR, NFC, then liveness, and it is sent as compulsoryFlow. Both
     * flow setters copy their input into a new list, so later changes to the caller's array or
     * list do not reach the builder.
     */
    private var flowSDK: List<EkycFlow> = listOf(
        EkycFlow.ocr,
        EkycFlow.nfc,
        EkycFlow.liveness,
    )
    private var language: String? = "vi"
    private var countMaxRetry: Int = 3
    /**
     * Read from SDKFinOS.sdkEnv when the builder is created, so a later change there does not
     * affect an existing builder unless environment is called.
     */
    private var env: SDKEnv = SDKFinOS.sdkEnv
    private var appIDType: AppIDType = AppIDType.FINOS
    /**
     * Stays null until liveness is called; build passes it on unchanged.
     */
    private var livenessConfig: LivenessConfig? = null
    private var styleConfig: StyleConfig? = null
    private var isCheckC06: Boolean = false
    private var showResultScreens: Boolean = false
    private var showWelcomeScreen: Boolean = false
    private var returnToWelcomeOnComplete: Boolean = false
    private var theme: SDKTheme = SDKTheme.default


    fun appKey(key: String) = apply { this.appKey = key }
    fun eSign(key: String) = apply { this.appKeyESign = key }
    fun flow(vararg steps: EkycFlow) = apply { this.flowSDK = steps.toList() }
    fun flow(steps: List<EkycFlow>) = apply { this.flowSDK = steps.toList() }
    fun language(lang: String) = apply { this.language = lang }
    fun maxRetry(count: Int) = apply { this.countMaxRetry = count }
    fun environment(env: SDKEnv) = apply { this.env = env }
    fun appID(type: AppIDType) = apply { this.appIDType = type }
    /**
     * active maps to isShowLivenessWelcomeScreen, not to whether liveness runs; actionCount
     * defaults to 2.
     */
    fun liveness(active: Boolean = true, customActions: List<SDKFaceDetectStatus>? = null, actionCount: Int = 2) =
        apply { this.livenessConfig = LivenessConfig(isShowLivenessWelcomeScreen = active, customActions = customActions, activeActionCount = actionCount) }
    fun style(config: StyleConfig) = apply { this.styleConfig = config }
    fun checkC06(enabled: Boolean = true) = apply { this.isCheckC06 = enabled }

    fun showResultScreens(enabled: Boolean = true) = apply {
        this.showResultScreens = enabled
    }

    fun showWelcomeScreen(enabled: Boolean = true) = apply {
        this.showWelcomeScreen = enabled
    }

    fun returnToWelcomeOnComplete(enabled: Boolean = true) = apply {
        this.returnToWelcomeOnComplete = enabled
    }

    fun theme(theme: SDKTheme) = apply { this.theme = theme }

    /**
     * An AppKeyConfig is made only when at least one key is set. For example, eSign("k") alone
     * gives an empty appKey with appKeyESign "k", and setting neither key gives a null appKey.
     */
    fun build(): EKYCConfigSDK {
        return EKYCConfigSDK(
            appKey = if (appKey != null || appKeyESign != null) {
                AppKeyConfig(appKey = appKey.orEmpty(), appKeyESign = appKeyESign)
            } else {
                null
            },
            livenessConfig = livenessConfig,
            optionConfig = OptionConfig(
                language = language,
                countMaxRetry = countMaxRetry,
                isCheckC06 = isCheckC06,
                showWelcomeScreen = showWelcomeScreen,
                showResultScreens = showResultScreens,
                returnToWelcomeOnComplete = returnToWelcomeOnComplete,
            ),
            styleConfig = styleConfig,
            appIDType = appIDType,
            compulsoryFlow = flowSDK
        )
    }

    /**
     * Calls build on every invocation, so setters called between two starts take effect on the
     * next start; omitted callbacks default to no-ops.
     */
    fun start(
        context: Context,
        onSuccess: (EKYCEvent, SDKEkycResult?) -> Unit = { _, _ -> },
        onError: (EKYCErrorEvent, EKYCErrorResult) -> Unit = { _, _ -> },
    ) {
        // Apply environment before start
        FinOSeKYC.setEnv(env)

        FinOSeKYC.quickStart(
            context = context,
            ekycConfigSDK = build(),
            theme = theme,
            callbackSuccess = onSuccess,
            callbackError = onError,
        )
    }

    companion object {
    }
}
