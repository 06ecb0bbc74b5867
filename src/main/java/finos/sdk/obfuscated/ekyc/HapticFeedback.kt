package finos.sdk.obfuscated.ekyc

/**
 * The tag-discovered haptic, played through SDKHapticHelper.
 */
internal typealias HapticFeedback = SDKHapticHelper
