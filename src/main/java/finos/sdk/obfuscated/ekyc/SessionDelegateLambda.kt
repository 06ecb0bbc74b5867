package finos.sdk.obfuscated.ekyc

/**
 * Hands key and block straight to fetchLatestTransaction.
 */
internal suspend fun TransactionService.SessionDelegateLambda(key: String, block: TransactionHistoryBlock) {
        fetchLatestTransaction(key, block)
    }
