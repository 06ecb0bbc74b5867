package finos.sdk.obfuscated.ekyc

import android.content.Context

internal object DpConverter {
    /** [dp] times the display density; no theme spacing scale. */
    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density
}
