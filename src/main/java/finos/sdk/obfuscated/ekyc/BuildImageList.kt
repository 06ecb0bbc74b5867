/*
 * Turns up to four transaction results into a fixed four-entry image list (front, back, live,
 * extra) and always passes it to block with success true. A missing result or path becomes an
 * empty-string path rather than dropping the entry, so the positions stay stable.
 */
package finos.sdk.obfuscated.ekyc

import finos.sdk.core.model.response.SDKImageResultModel
import finos.sdk.core.model.response.SDKTransactionResponse
import finos.sdk.core.utils.isNotNull

internal suspend fun buildImageList(
    frontRef: SDKTransactionResponse?,
    backRef: SDKTransactionResponse?,
    liveRef: SDKTransactionResponse?,
    tempRef: SDKTransactionResponse?,
    block: suspend (Boolean, List<SDKImageResultModel>) -> Unit
) {
    val imageList = listOf(
        SDKImageResultModel(
            frontRef?.imagePath1 ?: "",
            "Căn cước - Mặt trước"
        ),
        SDKImageResultModel(
            backRef?.imagePath1 ?: "",
            "CCCD Mặt sau"
        ),
        SDKImageResultModel(
            liveRef?.imagePath1 ?: "",
            "Hình ảnh thực tế"
        ),
        SDKImageResultModel(
            // Prefer the live result's second image, else the temp result's custom data
            if (isNotNull(liveRef?.imagePath2)) {
                // When imagePath2 is set it is used; the fallbacks here only keep the expression
                // non-null.
                liveRef?.imagePath2 ?: tempRef?.customTempData ?: ""
            } else {
                tempRef?.customTempData ?: ""
            },
            "Hình ảnh"
        )
    )
    block(true, imageList)
}
