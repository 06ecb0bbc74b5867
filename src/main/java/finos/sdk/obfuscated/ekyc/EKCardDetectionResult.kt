package finos.sdk.obfuscated.ekyc

/**
 * One detection from a frame: the corner quad plus its bounds, confidence and skew angle.
 */
internal data class EKCardDetectionResult(
    val quad: EKCardQuad,
    val bounds: EKCardBounds,
    val confidence: Float,
    /** Góc nghiêng card vs trục dọc (ảnh gốc). */
    val skewDegrees: Float,
)
