package finos.sdk.obfuscated.ekyc

import finos.sdk.core.service.android.SDKEkycService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Constructor injection parameters:
//  - sdkEkycService: finos.sdk.core.service.android.SDKEkycService
internal val OcrViewModelDefinition: (Scope, ParametersHolder) -> OcrViewModel = { scope, _ ->
    OcrViewModel(
        sdkEkycService = scope.get<SDKEkycService>(null, null)
    )
}
