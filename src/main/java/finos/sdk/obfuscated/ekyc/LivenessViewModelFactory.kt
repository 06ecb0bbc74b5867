/*
 * Builds an SDKLivenessViewModel for Koin from the scope's SDKEkycService and ignores any passed
 * parameters.
 */
package finos.sdk.obfuscated.ekyc

import finos.sdk.core.service.android.SDKEkycService
import finos.sdk.liveness.SDKLivenessViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class LivenessViewModelFactory : (Scope, ParametersHolder) -> SDKLivenessViewModel {
    override fun invoke(scope: Scope, parameters: ParametersHolder): SDKLivenessViewModel {
        // No qualifier or parameters are used, so the unqualified SDKEkycService definition is
        // resolved.
        val sdkEkycService: SDKEkycService = scope.get(SDKEkycService::class, null, null)
        return SDKLivenessViewModel(sdkEkycService)
    }

}
