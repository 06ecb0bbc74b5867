package finos.sdk.core.model.sdk.config

import androidx.annotation.Keep
import finos.sdk.core.constant.GeneratedDevConfig
import finos.sdk.core.define.SDKFaceDetectStatus

/**
 * Liveness settings. [activeActionCount] actions are drawn from [customActions] (all actions
 * when null); [imagePath] is the captured selfie.
 */
@Keep
data class LivenessConfig(
    val isShowLivenessWelcomeScreen: Boolean = true,
    val isActiveLiveness: Boolean = true,
    val customActions: List<SDKFaceDetectStatus>? = null,
    val activeActionCount: Int = 2,
    val imagePath: String? = null,
    val transactionId: String? = null,
    val isSkipLivenessRestCheck: Boolean = false,
) {
    /** Sandbox mode makes no network calls, so the REST liveness check is bypassed there. */
    fun hardLivenessBypass(): Boolean = GeneratedDevConfig.enableSandboxMode
}
