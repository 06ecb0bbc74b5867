/*
 * Card capture hints. EKCaptureQuality produces them, and evaluateContent may replace OK with
 * WRONG_SIDE or VERIFYING.
 */
package finos.sdk.core.quality

/** The state of a card frame, as shown to the user while capturing. */
enum class EKCaptureCondition {
    OK,
    NO_CARD,
    TOO_FAR,
    TOO_CLOSE,
    NOT_IN_FRAME,
    TOO_DARK,
    TOO_BRIGHT,
    GLARE,
    BLURRY,
    WRONG_SIDE,
    OCCLUDED,
    /** The card is seen but what identifies its side is not read yet. */
    VERIFYING,
}
