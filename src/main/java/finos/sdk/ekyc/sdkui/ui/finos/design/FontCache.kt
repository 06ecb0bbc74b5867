/*
 * Loads each font resource once and keeps its Typeface in a shared map keyed by resource ID,
 * returning the stored one on later calls.
 */
package finos.sdk.ekyc.sdkui.ui.finos.design

import android.content.Context
import android.graphics.Typeface
import androidx.annotation.FontRes
import androidx.core.content.res.ResourcesCompat

object FontCache {
    @JvmField
    val fontCache = HashMap<Int, Typeface>()

    @JvmStatic
    fun getFont(context: Context, @FontRes fontResId: Int): Typeface {
        fontCache[fontResId]?.let { return it }
        // Fall back to the system default when the font cannot be loaded
        val font: Typeface = kotlin.runCatching {
            ResourcesCompat.getFont(context, fontResId)
        }.getOrNull() ?: Typeface.DEFAULT
        // A failed load caches Typeface.DEFAULT, so that ID is not loaded again.
        fontCache[fontResId] = font
        return font
    }
}
