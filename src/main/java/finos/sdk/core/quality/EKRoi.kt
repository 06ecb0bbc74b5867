package finos.sdk.core.quality

/** A region of a frame in pixels; right and bottom are exclusive. */
data class EKRoi(val left: Int, val top: Int, val right: Int, val bottom: Int)
