package finos.sdk.obfuscated.ekyc

import finos.sdk.core.service.android.SDKEkycService

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Builds EkycTransactionViewModel from the scope's unqualified SDKEkycService binding, ignoring the
 * parameters.
 */
internal class EkycViewModelDefinition : Function2<Scope, ParametersHolder, EkycTransactionViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder) =
      EkycTransactionViewModel(
        scope.get(SDKEkycService::class, null, null)
      )
}
