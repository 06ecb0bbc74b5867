/*
 * Gives a BaseModuleLoader the full eKYC module list, including the core module.
 */
package finos.sdk.ekyc

import finos.sdk.core.di.BaseModuleLoader

import org.koin.core.module.Module

internal object SDKEkycInit : BaseModuleLoader(SDKEkycInit::class.java.simpleName) {
    override fun getModules(): List<Module> = injectFinOSeKYCModule
}
