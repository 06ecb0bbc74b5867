package finos.sdk.obfuscated.ekyc

/**
 * Hands transactionId and block straight to fetchLatestTransaction.
 */
internal suspend fun EkycTransactionViewModel.SessionDelegateLambda(transactionId: String, block: TransactionHistoryBlock) {
        fetchLatestTransaction(transactionId, block)
    }
