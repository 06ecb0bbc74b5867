package finos.sdk.core.model.sdk.config

import androidx.annotation.Keep

/** Style settings passed through the builder. */
@Keep
class StyleConfig
