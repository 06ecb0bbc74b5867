package finos.sdk.obfuscated.ekyc

/** State of one circle in [StepIndicatorView]. */
enum class StepState { Pending, Active, Done }
