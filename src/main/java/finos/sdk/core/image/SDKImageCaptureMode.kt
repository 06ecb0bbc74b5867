/*
 * Names the capture purposes; SDKImageProcessingPlan.spec maps each one to a Spec.
 */
package finos.sdk.core.image

/** What a captured image is used for; each mode has its own processing spec. */
enum class SDKImageCaptureMode {
    OCR,
    LIVENESS,
    QR_CODE,
}
