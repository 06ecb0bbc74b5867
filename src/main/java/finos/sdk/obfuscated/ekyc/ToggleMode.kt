package finos.sdk.obfuscated.ekyc

/** Mode table read by [ModeSwitchMap] (cases at ordinals 3 and 4). */
enum class ToggleMode { OFF, ON, AUTO, TORCH, SCREEN }
