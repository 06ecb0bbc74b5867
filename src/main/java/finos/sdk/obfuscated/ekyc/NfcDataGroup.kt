/*
 * Names the seven chip data groups that a read session marks as completed.
 */
package finos.sdk.obfuscated.ekyc

/**
 * The chip files one read takes; a read skips the groups already done.
 */
enum class NfcDataGroup {
    COM,
    SOD,
    DG1,
    DG2,
    DG13,
    DG14,
    DG15,
}
