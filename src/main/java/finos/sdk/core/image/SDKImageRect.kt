package finos.sdk.core.image

/** A rectangle in image pixels: origin at the top left, x to the right, y down. */
data class SDKImageRect(val x: Float, val y: Float, val width: Float, val height: Float)
