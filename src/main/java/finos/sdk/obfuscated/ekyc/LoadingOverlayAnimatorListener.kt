/*
 * When an overlay animation ends with alpha below 0.01, this hides the overlay and stops its
 * indicator spinning; an animation that ends visible leaves it untouched.
 */
package finos.sdk.obfuscated.ekyc

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

import finos.sdk.ekyc.sdkui.ui.finos.components.EKLoadingOverlay

internal class LoadingOverlayAnimatorListener(
    private val overlayView: EKLoadingOverlay
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        if (overlayView.alpha < 0.01f) {
            overlayView.visibility = View.GONE
            overlayView.loadingIndicator?.isSpinning = false
        }
    }
}
