/*
 * Gives BaseModuleLoader the liveness Koin module list under the name "SDKLivenessInit".
 */
package finos.sdk.liveness

import finos.sdk.core.di.BaseModuleLoader
import org.koin.core.module.Module

object SDKLivenessInit : BaseModuleLoader("SDKLivenessInit") {
	override fun getModules(): List<Module> {
		return listOf(
			sdkViewModelLivenessModule
		)
	}
}
