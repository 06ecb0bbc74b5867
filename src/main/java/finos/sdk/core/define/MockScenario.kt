package finos.sdk.core.define

import androidx.annotation.Keep

/** Sandbox scenarios: which canned journey the SDK plays when sandbox mode is on. */
@Keep
enum class MockScenario {
    successFullNfc,
    failedExpiredId,
    failedLivenessSpoof,
    failedNfcChipTampered,
}
