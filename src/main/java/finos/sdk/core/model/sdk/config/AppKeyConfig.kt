/*
 * Holds the app key, plus an optional second key, appKeyESign.
 */
package finos.sdk.core.model.sdk.config

import androidx.annotation.Keep

@Keep
data class AppKeyConfig(
    val appKey: String,
    val appKeyESign: String? = null,
)
