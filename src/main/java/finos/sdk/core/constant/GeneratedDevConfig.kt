package finos.sdk.core.constant

import finos.sdk.core.define.MockScenario

/** Process-wide developer flags; each applies to every later use. */
object GeneratedDevConfig {
    @Volatile
    var enableSandboxMode: Boolean = false

    @Volatile
    var mockScenario: MockScenario = MockScenario.successFullNfc

    @Volatile
    var enableNetworkLogging: Boolean = false

    /** Also gates [finos.sdk.core.utils.EKLog] debug and info output. */
    @Volatile
    var enableDebugLogging: Boolean = false

    val enableKoinLogging: Boolean = false

    /** Read DG13, DG14 and DG15 on every chip read, not only when C06 checking needs them. */
    val enableNfcExtendedDataGroups: Boolean = false
}
