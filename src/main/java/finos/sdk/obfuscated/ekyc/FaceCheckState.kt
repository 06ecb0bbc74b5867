package finos.sdk.obfuscated.ekyc

/**
 * State of one action tile in [FaceStatusView]: Failed is the action still to do (its emoji shows),
 * Checked the action passed.
 */
internal enum class FaceCheckState { Pending, Failed, Checked }
