package finos.sdk.obfuscated.ekyc

/**
 * Data class, so two quads are equal only when all four points match.
 */
data class EKCardQuad(
    val topLeft: EKCardPoint,
    val topRight: EKCardPoint,
    val bottomRight: EKCardPoint,
    val bottomLeft: EKCardPoint
)

/** The point's coordinates under the names the quad detector reads. */
internal val EKCardPoint.cardX: Float get() = x
internal val EKCardPoint.cardY: Float get() = y
