/*
 * Decodes the transaction history, nested three levels deep; any level may be null, so a caller
 * must walk down with safe calls to reach elements.
 */
package finos.sdk.core.model.response

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/** Transaction history: `result.details.transactions.elements`. */
@Keep
@Serializable
data class SDKListTransactionResponse(
    val result: Result? = null,
) {
    @Keep
    @Serializable
    data class Result(
        val details: Details? = null,
    )

    @Keep
    @Serializable
    data class Details(
        val transactions: Transactions? = null,
    )

    @Keep
    @Serializable
    data class Transactions(
        val elements: List<SDKTransactionResponse>? = null,
    )
}
