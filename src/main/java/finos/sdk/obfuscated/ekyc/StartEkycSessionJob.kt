/*
 * Wraps the Koin bridge's session start in an invokable object that callers can await.
 */
package finos.sdk.obfuscated.ekyc

import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.di.KoinBridge

/**
 * Starts the sdk/init session; null when it is ready, otherwise the failure.
 */
internal class StartEkycSessionJob {
    suspend operator fun invoke(): EKYCErrorResult? = KoinBridge.startEkycSessionCatching()
}
