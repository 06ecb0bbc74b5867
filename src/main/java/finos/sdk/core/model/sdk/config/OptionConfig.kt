/*
 * Host options for the run. A null [language] makes backend calls send "vi" as Accept-Language; so
 * does the default.
 */
package finos.sdk.core.model.sdk.config

import androidx.annotation.Keep

@Keep
data class OptionConfig(
    val language: String? = "vi",
    val countMaxRetry: Int = 3,
    val isCheckC06: Boolean = false,
    val showWelcomeScreen: Boolean = false,
    val showResultScreens: Boolean = false,
    val returnToWelcomeOnComplete: Boolean = false,
    val allowedPackageNames: List<String>? = null,
    val allowedSignatures: List<String>? = null,
)
