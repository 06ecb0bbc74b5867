package finos.sdk.core.constant

import androidx.annotation.Keep

/** Backend environment the SDK talks to. */
@Keep
enum class SDKEnv {
    TEST,
}
