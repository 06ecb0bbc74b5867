package finos.sdk.ekyc.core.camera.define

/**
 * What a camera capture is for; it picks the processing applied to the saved image.
 */
enum class SdkCameraMode {
    OCR,
    LIVENESS,
    QR_CODE,
}
