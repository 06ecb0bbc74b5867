/*
 * Gives BaseModuleLoader the face-service Koin module list under the name "SDKFaceServiceInit".
 */
package finos.sdk.faceservice

import finos.sdk.core.di.BaseModuleLoader
import org.koin.core.module.Module

object SDKFaceServiceInit : BaseModuleLoader("SDKFaceServiceInit") {
	override fun getModules(): List<Module> {
		return listOf(
			sdkViewModelFaceServiceModule
		)
	}
}
