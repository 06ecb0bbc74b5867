/*
 * Loads four bitmaps through the activity in a fixed order: the first response's image, the
 * second's, the third's or else the fourth's, then the separate image path.
 */
package finos.sdk.obfuscated.ekyc

import android.graphics.Bitmap

import finos.sdk.core.model.response.SDKTransactionResponse
import finos.sdk.ekyc.sdkui.EKFinosActivity

class TransactionBitmapLoader(
  private val activity: EKFinosActivity,
  private val response: SDKTransactionResponse?,
  private val secondResponse: SDKTransactionResponse?,
  private val thirdResponse: SDKTransactionResponse?,
  private val fourthResponse: SDKTransactionResponse?,
  private val imagePath: String?,
) {
  suspend fun load(): List<Bitmap?> {
    val bitmap1 = activity.loadBitmapSource(response?.imagePath1)
    val bitmap2 = activity.loadBitmapSource(secondResponse?.imagePath1)
    // If thirdResponse or its imagePath1 is null, fourthResponse's imagePath1 is used instead; if
    // both are null, null is passed.
    val bitmap3 =
      activity.loadBitmapSource(
        thirdResponse?.imagePath1 ?: fourthResponse?.imagePath1,
      )
    val bitmap4 = activity.loadBitmapSource(imagePath)
    // The list always has four entries in this order, and a bitmap that loads as null keeps its
    // slot.
    return listOf(bitmap1, bitmap2, bitmap3, bitmap4)
  }
}
