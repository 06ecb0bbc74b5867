package finos.sdk.obfuscated.ekyc

/** State of one background stage of EKFinosActivity (OCR side, C06, liveness, face). */
enum class ScanState { IDLE, PENDING, OK, FAILED }
