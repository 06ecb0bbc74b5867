/*
 * A width and a height in pixels, kept as floats.
 */
package finos.sdk.core.image

data class SDKImageSize(val width: Float, val height: Float)
