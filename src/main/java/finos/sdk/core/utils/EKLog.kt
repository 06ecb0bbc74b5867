package finos.sdk.core.utils

import android.util.Log
import finos.sdk.core.constant.GeneratedDevConfig

/** SDK logger: debug and info only when debug logging is enabled; warnings and errors always. */
object EKLog {

    fun d(tag: String, msg: String) {
        if (GeneratedDevConfig.enableDebugLogging) Log.d(tag, msg)
    }

    fun i(tag: String, msg: String) {
        if (GeneratedDevConfig.enableDebugLogging) Log.i(tag, msg)
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    @JvmOverloads
    fun e(tag: String, msg: String, tr: Throwable? = null) {
        Log.e(tag, msg, tr)
    }
}
