package finos.sdk.core.define

import androidx.annotation.Keep

/** Which app id family the host belongs to. */
@Keep
enum class AppIDType {
    FINOS,
}
