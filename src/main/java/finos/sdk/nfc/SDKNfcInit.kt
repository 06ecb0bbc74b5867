/*
 * Hands the Koin module holding the NFC view model factory to BaseModuleLoader under the name
 * "SDKNfcInit".
 */
package finos.sdk.nfc

import finos.sdk.core.di.BaseModuleLoader

import org.koin.core.module.Module

object SDKNfcInit : BaseModuleLoader("SDKNfcInit") {
    override fun getModules(): List<Module> {
        return listOf(
            sdkViewModelNfcModule
        )
    }
}
