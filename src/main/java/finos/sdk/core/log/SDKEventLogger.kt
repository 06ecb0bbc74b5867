/*
 * Writes SDK events to the log as warnings through EKLog, all under one tag.
 */
package finos.sdk.core.log

import finos.sdk.core.utils.EKLog

/** Records SDK events worth keeping in the log. */
object SDKEventLogger {
    private const val TAG = "SDKEventLogger"

    /** A rejected input: which [field] (or entry point) and why. */
    fun logValidationError(field: String, message: String) {
        EKLog.w(TAG, "Validation failed [$field]: $message")
    }
}
