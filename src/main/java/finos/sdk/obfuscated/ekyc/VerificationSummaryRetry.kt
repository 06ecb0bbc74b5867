package finos.sdk.obfuscated.ekyc

import finos.sdk.core.model.response.SDKListTransactionResponse
import finos.sdk.ekyc.sdkui.EKFinosActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds and shows the verification summary, scheduling another fetch while the
 * response is unsuccessful or has no transactions.
 */
class VerificationSummaryRetry(
    private val activity: EKFinosActivity,
    private val attempt: Int
) {
    /**
     * @param success whether the fetch succeeded; when false, or the result is empty, a retry is scheduled
     * @param result the SDKListTransactionResponse
     */
    suspend operator fun invoke( success: Boolean, result : Any?) {
        // Nothing is shown or scheduled once the activity is closing.
        if (activity.isFinishing || activity.isDestroyed) return
        // A result of another type, or any null along the chain, yields an empty list and
        // therefore a retry.
        val transactions = (result as? SDKListTransactionResponse)
            ?.result?.details?.transactions?.elements ?: emptyList()
        // Retries only while attempt is below 2. At 2 the summary is built even from a failed or
        // empty fetch.
        val shouldRetry = (!success || transactions.isEmpty()) && attempt < 2
        if (shouldRetry) {
            // The activity state is checked again after the 700 ms delay, because the activity may
            // close in the meantime.
            activity.handler.postDelayed({ fetchSummaryIfActive(activity, attempt) }, 700)
            return
        }
        val data = activity.buildVerificationSummaryData( transactions )
        // The summary is displayed on the main thread.
        withContext(Dispatchers.Main) {
            ShowSummaryCoroutine(activity, data).invoke(this)
        }
    }
    companion object {

        private fun fetchSummaryIfActive(activity: EKFinosActivity, attempt: Int) {
            if (activity.isFinishing || activity.isDestroyed) return
            activity.fetchVerificationSummary(attempt + 1)
        }
    }
}
