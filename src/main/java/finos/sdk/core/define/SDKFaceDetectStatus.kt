package finos.sdk.core.define

import androidx.annotation.Keep

/** Face poses and actions of the liveness check, and the distance hints. */
@Keep
enum class SDKFaceDetectStatus {
    LEFT,
    RIGHT,
    UP,
    DOWN,
    SMILE,
    BLINK,
    WINK_LEFT,
    WINK_RIGHT,
    STRAIGHT,
    MOVE_AWAY,
    MOVE_CLOSER,
}
