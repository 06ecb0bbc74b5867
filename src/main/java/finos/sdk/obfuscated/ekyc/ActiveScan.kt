/*
 * Holds one scan's token, its error callback and a mutable flag for whether the chip read has
 * finished; ScanSession is another name for it.
 */
package finos.sdk.obfuscated.ekyc

import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult

internal typealias ScanSession = ActiveScan

internal data class ActiveScan(
    val token: Long,
    val callbackError: (EKYCErrorEvent, EKYCErrorResult) -> Unit,
    var chipReadFinished: Boolean = false,
)
