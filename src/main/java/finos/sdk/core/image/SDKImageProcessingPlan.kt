/*
 * Picks the crop, scale and JPEG settings for each capture mode and computes the crop rectangles
 * that go with them. spec returns one of three fixed Specs, and only the OCR Spec has an aspect. A
 * caller can turn that aspect into raw-image terms with aspectForPreRotation before cropping.
 * visibleSensorRect narrows the sensor frame to the part a centre-cropped preview shows.
 * aspectCropRect then fits the largest rect of a given ratio inside a size. Both rect functions
 * fall back to the full size on degenerate input instead of throwing.
 */
package finos.sdk.core.image

/**
 * How a captured image is cropped, scaled and encoded for each [SDKImageCaptureMode].
 */
object SDKImageProcessingPlan {

    /**
     * @param aspect crop ratio for a full-frame capture, or null to keep the frame's own shape.
     * @param maxDimension longest side after scaling, in pixels.
     * @param jpegQuality quality of the first encode.
     * @param allowAdaptiveRecompress whether a large file may be encoded again at a lower quality.
     */
    data class Spec(
        val aspect: SDKImageAspect?,
        val maxDimension: Int,
        val jpegQuality: Int,
        val allowAdaptiveRecompress: Boolean,
    )

    // An ID-1 card is 85.6 mm x 54 mm.
    private val OCR_SPEC = Spec(SDKImageAspect(85.6f, 54f), 1600, 90, true)
    private val LIVENESS_SPEC = Spec(null, 1080, 90, true)
    private val QR_CODE_SPEC = Spec(null, 1280, 85, false)

    fun spec(mode: SDKImageCaptureMode): Spec = when (mode) {
        SDKImageCaptureMode.OCR -> OCR_SPEC
        SDKImageCaptureMode.LIVENESS -> LIVENESS_SPEC
        SDKImageCaptureMode.QR_CODE -> QR_CODE_SPEC
    }

    /** The aspect in raw image terms: a 90 or 270 degree turn after the crop swaps its sides. */
    fun aspectForPreRotation(aspect: SDKImageAspect, isRotated: Boolean): SDKImageAspect =
        if (isRotated) SDKImageAspect(aspect.height, aspect.width) else aspect

    /**
     * The part of the sensor image that a preview filling its view (centre crop) shows.
     * A preview size of zero or less gives the whole sensor image.
     */
    fun visibleSensorRect(previewSize: SDKImageSize, sensorSize: SDKImageSize): SDKImageRect {
        if (previewSize.width <= 0f || previewSize.height <= 0f ||
            sensorSize.width <= 0f || sensorSize.height <= 0f
        ) {
            return SDKImageRect(0f, 0f, sensorSize.width, sensorSize.height)
        }
        // The larger of the two scales is the one that fills the view, and dividing the preview by
        // it maps the shown part back to sensor pixels. Example: preview 1080x1920 and sensor
        // 4000x3000 give scales 0.27 and 0.64. Scale 0.64 makes the visible part 1687.5x3000,
        // centred at x 1156.25.
        val scale = maxOf(previewSize.width / sensorSize.width, previewSize.height / sensorSize.height)
        // coerceAtMost keeps rounding from pushing a side past the sensor.
        val width = (previewSize.width / scale).coerceAtMost(sensorSize.width)
        val height = (previewSize.height / scale).coerceAtMost(sensorSize.height)
        return SDKImageRect(
            x = (sensorSize.width - width) / 2f,
            y = (sensorSize.height - height) / 2f,
            width = width,
            height = height,
        )
    }

    /** The largest rect of [aspect] centred in [size], relative to the origin of [size]. */
    fun aspectCropRect(size: SDKImageSize, aspect: SDKImageAspect): SDKImageRect {
        val ratio = aspect.ratio
        // The !(ratio > 0f) test also catches NaN, as from 0/0, and a zero height on the aspect
        // gives Infinity, so neither reaches the division below.
        if (size.width <= 0f || size.height <= 0f || !(ratio > 0f) || ratio.isInfinite()) {
            return SDKImageRect(0f, 0f, size.width, size.height)
        }
        // Starts at full width; if the height that the ratio needs is too tall, it fits the height
        // instead. Example: 1000x1000 with the card aspect (about 1.585) gives about 1000x631 at y
        // about 185.
        var width = size.width
        var height = width / ratio
        if (height > size.height) {
            height = size.height
            width = height * ratio
        }
        return SDKImageRect(
            x = (size.width - width) / 2f,
            y = (size.height - height) / 2f,
            width = width,
            height = height,
        )
    }
}
