package finos.sdk.obfuscated.ekyc

/**
 * Hands key and block straight to fetchLatestTransaction.
 */
internal suspend fun EkycTransactionViewModel.SessionDelegateLambda(key: String, block: TransactionHistoryBlock) {
        fetchLatestTransaction(key, block)
    }
