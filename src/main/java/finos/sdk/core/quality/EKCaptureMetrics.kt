package finos.sdk.core.quality

/**
 * Measurements of one card frame.
 *
 * @param cardFillRatio card width as a share of the frame width.
 * @param blurScore Laplacian variance of the card region; higher is sharper.
 * @param glareRatio share of saturated pixels in the card region.
 * @param brightness mean luma of the card region, 0..255.
 */
data class EKCaptureMetrics(
    val cardDetected: Boolean,
    val cardFillRatio: Float,
    val cardInsideFrame: Boolean,
    val blurScore: Float,
    val glareRatio: Float,
    val brightness: Float,
    val cardConfidence: Float = 0f,
)
