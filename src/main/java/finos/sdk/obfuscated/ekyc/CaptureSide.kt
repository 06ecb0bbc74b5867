package finos.sdk.obfuscated.ekyc

/** Card side a [CardCaptureFragment] captures once the frame is good. */
enum class CaptureSide { FRONT, BACK }
