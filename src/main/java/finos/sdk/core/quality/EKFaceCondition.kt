/*
 * Names the face problem in a liveness frame, or OK.
 */
package finos.sdk.core.quality

/** The state of the face in a liveness frame. */
enum class EKFaceCondition {
    OK,
    TOO_FAR,
    TOO_NEAR,
    NO_FACE,
    OFF_CENTER,
}
