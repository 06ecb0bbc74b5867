/*
 * Holds a crop ratio as its two sides; ratio divides width by height.
 */
package finos.sdk.core.image

/** A width to height ratio, kept as its two sides. */
data class SDKImageAspect(val width: Float, val height: Float) {
    val ratio: Float get() = width / height
}
