package finos.sdk.obfuscated.ekyc

import finos.sdk.core.di.KoinBridge

internal suspend fun startEkycSession() {
    try {
        // Catching Throwable also swallows Errors and CancellationException.
        KoinBridge.startEkycSessionCatching()
    } catch (e: Throwable) {
        // Any failure here is ignored
    }
}
