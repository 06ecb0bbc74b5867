package finos.sdk.obfuscated.ekyc

/**
 * Data class, so two quads are equal only when all four points match.
 */
data class EKCardQuad(
    val tl: EKCardPoint,
    val tr: EKCardPoint,
    val br: EKCardPoint,
    val bl: EKCardPoint
)
