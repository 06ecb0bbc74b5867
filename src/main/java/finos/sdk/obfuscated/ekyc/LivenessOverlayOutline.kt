/*
 * Gives the overlay view a rounded clip outline that always matches the overlay's current size.
 */
package finos.sdk.obfuscated.ekyc

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/** Rounded-rect outline of the whole [LivenessOverlayView], 14dp corners. */
internal class LivenessOverlayOutline(private val overlay: LivenessOverlayView) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        // Bounds come from the overlay, not the passed view, and are read each time the outline is
        // requested.
        outline.setRoundRect(0, 0, overlay.width, overlay.height, DpConverter.dpToPx(overlay.context, 14f))
    }
}
