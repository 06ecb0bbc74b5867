/*
 * Reports failure to the wrapped callback with the SDK no-data error message.
 */
package finos.sdk.obfuscated.ekyc

import finos.sdk.core.define.EKYCErrorResult

internal class NoDataErrorCallback(
    private val callback: suspend (Boolean, String?) -> Unit
) {
    suspend operator fun invoke() = callback(false, EKYCErrorResult.SDK_NO_DATA.message)
}
