/*
 * Maps a face's size and head angles to the prompt the liveness screen shows. Both functions are
 * pure and keep no state. Distance compares the face's share of the frame width with fixed bounds.
 * Direction compares yaw and pitch with separate degree limits.
 */
package finos.sdk.core.liveness

import finos.sdk.core.define.SDKFaceDetectStatus
import kotlin.math.abs

/**
 * Rules for the liveness prompts: how near the face is and where it is turned.
 * Directions are named as the camera sees them, like the wink rule in LivenessLogic.
 */
object LivenessClassifier {

    private const val MIN_FACE_RATIO = 0.30f
    private const val MAX_FACE_RATIO = 0.70f
    private const val YAW_DEGREES = 20f
    private const val PITCH_DEGREES = 15f

    /**
     * [faceRatio] is the face width as a share of the frame width. NaN (no width) asks to come
     * closer; Infinity (a frame width of 0) compares as too near.
     */
    fun classifyDistance(faceRatio: Float): SDKFaceDetectStatus = when {
        faceRatio.isNaN() || faceRatio < MIN_FACE_RATIO -> SDKFaceDetectStatus.MOVE_CLOSER
        faceRatio > MAX_FACE_RATIO -> SDKFaceDetectStatus.MOVE_AWAY
        else -> SDKFaceDetectStatus.STRAIGHT
    }

    /**
     * [eulerY] is the yaw (positive: turned to the camera's right), [eulerX] the pitch
     * (positive: up). The larger of the two turns decides.
     */
    fun classifyDirection(eulerY: Float, eulerX: Float): SDKFaceDetectStatus {
        // A missing angle counts as 0, so NaN never produces a turn.
        val yaw = if (eulerY.isNaN()) 0f else eulerY
        val pitch = if (eulerX.isNaN()) 0f else eulerX
        val yawTurned = abs(yaw) > YAW_DEGREES
        val pitchTurned = abs(pitch) > PITCH_DEGREES
        return when {
            // When both turns exceed their limits, the larger absolute angle wins, and a tie goes
            // to yaw. Example: yaw -25 and pitch 18 give LEFT; yaw 21 and pitch 30 give UP.
            yawTurned && (!pitchTurned || abs(yaw) >= abs(pitch)) ->
                if (yaw > 0f) SDKFaceDetectStatus.RIGHT else SDKFaceDetectStatus.LEFT
            pitchTurned -> if (pitch > 0f) SDKFaceDetectStatus.UP else SDKFaceDetectStatus.DOWN
            else -> SDKFaceDetectStatus.STRAIGHT
        }
    }
}
