package finos.sdk.obfuscated.ekyc

import finos.sdk.ekyc.sdkui.EKFinosActivity

/**
 * Returns whatever buildVerificationSummaryData produces when given no transactions.
 */
internal suspend fun EKFinosActivity.VerificationSummaryContinuation(): VerificationSummaryData {
        return buildVerificationSummaryData(emptyList())
    }
