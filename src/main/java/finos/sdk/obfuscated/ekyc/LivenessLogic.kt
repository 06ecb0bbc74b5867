package finos.sdk.obfuscated.ekyc

import com.google.mlkit.vision.face.Face
import finos.sdk.core.define.SDKFaceDetectStatus
import finos.sdk.core.liveness.LivenessClassifier
import finos.sdk.core.utils.EKLog

internal object LivenessLogic {
    private var cachedRatio = 0f
    private var cachedPitch = 0f
    private var frameCount = 0

    /**
     * Classifies the face distance based on the bounding box ratio.
     */
    fun classifyDistance(face: Face, imageWidth: Float): SDKFaceDetectStatus {
        val faceWidth = face.boundingBox.width().toFloat()
        // Width fraction of the frame taken by the face, e.g. 300 px in a 1080 px frame gives
        // about 0.28. An imageWidth of 0 gives Infinity or NaN.
        val faceRatio = faceWidth / imageWidth
        
        val result = LivenessClassifier.classifyDistance(faceRatio)
        EKLog.d("LivenessLogic", "Distance detection - faceWidth: $faceWidth, imageWidth: $imageWidth, faceRatio: $faceRatio, result: $result")
        return result
    }

    /**
     * Classifies the face direction based on Euler angles.
     */
    fun classifyDirection(face: Face): SDKFaceDetectStatus {
        val eulerY = face.headEulerAngleY // Head rotation (yaw)
        val eulerX = face.headEulerAngleX // Head rotation (pitch)
        
        val result = LivenessClassifier.classifyDirection(eulerY, eulerX)
        EKLog.d("LivenessLogic", "Face direction - eulerY: $eulerY, eulerX: $eulerX, result: $result")
        return result
    }

    /**
     * Determines if a face is smiling based on probability thresholds.
     */
    fun isSmiling(face: Face): Boolean {
        // A missing probability counts as not smiling. The test is strict, so exactly 0.6 is not a
        // smile.
        val smilingProbability = face.smilingProbability ?: return false
        val result = smilingProbability > 0.6f
        EKLog.d("LivenessLogic", "Smile detection - probability: $smilingProbability, result: $result")
        return result
    }

    /**
     * Detects a wink action.
     */
    fun detectWink(face: Face): SDKFaceDetectStatus? {
        // Returns null rather than a status when either eye probability is unavailable.
        val leftEye = face.leftEyeOpenProbability ?: return null
        val rightEye = face.rightEyeOpenProbability ?: return null
        
        val min = minOf(leftEye, rightEye)
        val max = maxOf(leftEye, rightEye)
        
        // At least one eye must be nearly closed
        if (min >= 0.22f) {
            return null
        }
        
        // Both eyes too similar: relative and absolute delta check
        if (max <= min * 1.3f && (max - min) <= 0.04f) {
            return null
        }
        
        EKLog.d("LivenessLogic", "Wink detection - leftEye: $leftEye, rightEye: $rightEye, min: $min, max: $max")
        
        // A lower left value reports WINK_RIGHT. Equal values never reach here, since they fail
        // both similarity tests above.
        return if (leftEye < rightEye) {
            SDKFaceDetectStatus.WINK_RIGHT
        } else {
            SDKFaceDetectStatus.WINK_LEFT
        }
    }
}
