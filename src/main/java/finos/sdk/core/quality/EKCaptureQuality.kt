/*
 * Picks one capture hint per card frame in two stages, without keeping any state. evaluate applies
 * the size, position, light and sharpness thresholds to the measurements. evaluateContent then
 * looks at text and face signals and may turn OK into WRONG_SIDE or VERIFYING.
 */
package finos.sdk.core.quality

/**
 * Rules that turn card frame measurements into an [EKCaptureCondition].
 */
object EKCaptureQuality {

    /**
     * Fill passes from 0.45 to 0.95 inclusive, so 0.44 gives TOO_FAR and 0.96 gives TOO_CLOSE.
     */
    private const val MIN_FILL = 0.45f
    private const val MAX_FILL = 0.95f
    /**
     * Brightness passes from 50 to 235 inclusive, on the 0..255 luma scale.
     */
    private const val MIN_BRIGHTNESS = 50f
    private const val MAX_BRIGHTNESS = 235f
    /**
     * Up to 8% saturated pixels counts as no glare.
     */
    private const val MAX_GLARE = 0.08f
    /**
     * A Laplacian variance below 150 counts as BLURRY.
     */
    private const val MIN_SHARPNESS = 150f

    /** Below this brightness printed text is hard to read, so text-based checks are not waited for. */
    private const val TEXT_READABLE_BRIGHTNESS = 80f

    /** Checked in order; the first failure is the result. */
    fun evaluate(metrics: EKCaptureMetrics): EKCaptureCondition = when {
        // Order matters here. A frame with fill 0.5, brightness 40 and glare 0.2 is TOO_DARK,
        // because brightness is checked before glare. Position hints therefore come before
        // lighting, and lighting before sharpness.
        !metrics.cardDetected -> EKCaptureCondition.NO_CARD
        metrics.cardFillRatio < MIN_FILL -> EKCaptureCondition.TOO_FAR
        metrics.cardFillRatio > MAX_FILL -> EKCaptureCondition.TOO_CLOSE
        !metrics.cardInsideFrame -> EKCaptureCondition.NOT_IN_FRAME
        metrics.brightness < MIN_BRIGHTNESS -> EKCaptureCondition.TOO_DARK
        metrics.brightness > MAX_BRIGHTNESS -> EKCaptureCondition.TOO_BRIGHT
        metrics.glareRatio > MAX_GLARE -> EKCaptureCondition.GLARE
        metrics.blurScore < MIN_SHARPNESS -> EKCaptureCondition.BLURRY
        else -> EKCaptureCondition.OK
    }

    /**
     * Content checks for a frame that passed [evaluate]. Null means no override.
     * Without text or QR readers (all flags false, [qrDetected] null) nothing is overridden.
     */
    fun evaluateContent(
        isBack: Boolean,
        faceCount: Int,
        textFrontConfirmed: Boolean,
        idNumberFound: Boolean,
        textBackConfirmed: Boolean,
        qrDetected: Boolean?,
        qrEverDetected: Boolean,
        brightness: Float,
        isScanMode: Boolean,
    ): EKCaptureCondition? {
        // On the back the caller has already turned front signs into WRONG_SIDE.
        if (isBack) return null
        // Back text without any front sign: the back is being shown.
        if (textBackConfirmed && !textFrontConfirmed && faceCount == 0) {
            return EKCaptureCondition.WRONG_SIDE
        }
        // Front text is read but neither the id number nor the photo yet: wait for one.
        val textReadable = brightness >= TEXT_READABLE_BRIGHTNESS
        // Example: brightness 65 passes evaluate but is under 80, so no VERIFYING is given and
        // null is returned. Scan mode never waits here either.
        if (textFrontConfirmed && !idNumberFound && faceCount == 0 && textReadable && !isScanMode) {
            return EKCaptureCondition.VERIFYING
        }
        // Also null when no front text is read, or when an id number or a face is already found.
        return null
    }
}
