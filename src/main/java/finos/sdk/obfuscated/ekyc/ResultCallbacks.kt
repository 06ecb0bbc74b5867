package finos.sdk.obfuscated.ekyc

import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.define.EKYCEvent
import finos.sdk.core.model.response.SDKEkycResult

/**
 * Success callback of the module result handlers. It may suspend, so a handler can move the
 * delivery to the main thread itself.
 */
internal typealias OnResultSuccess = suspend (EKYCEvent, SDKEkycResult) -> Unit

/** Error callback of the module result handlers. */
internal typealias OnResultError = (EKYCErrorEvent, EKYCErrorResult) -> Unit
