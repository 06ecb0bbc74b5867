package finos.sdk.obfuscated.ekyc

import finos.sdk.ekyc.sdkui.EKFinosActivity

import kotlinx.coroutines.CoroutineScope

/**
 * Shows the verification summary unless the activity is already finishing or destroyed.
 */
class ShowSummaryCoroutine(
    private val activity: EKFinosActivity,
    private val summary: VerificationSummaryData
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Skips the call once the activity is finishing or destroyed, so a late coroutine never
        // shows UI on a closing screen.
        if (!activity.isFinishing && !activity.isDestroyed) {
            activity.showVerificationSummary(summary)
        }
    }
}
