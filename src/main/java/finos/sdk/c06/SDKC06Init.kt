/*
 * Hands a BaseModuleLoader the single Koin module that registers the C06 view model.
 */
package finos.sdk.c06

import finos.sdk.core.di.BaseModuleLoader

import org.koin.core.module.Module

internal object SDKC06Init : BaseModuleLoader(SDKC06Init::class.java.simpleName) {
    override fun getModules(): List<Module> = listOf(sdkViewModelC06Module)
}
