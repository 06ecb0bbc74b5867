package finos.sdk.core.model.sdk.config

import androidx.annotation.Keep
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
    /** No build bypasses the REST liveness check; only [isSkipLivenessRestCheck] skips it. */
    fun hardLivenessBypass(): Boolean = false
}
