package finos.sdk.core.di

import finos.sdk.core.utils.EKLog
import org.koin.core.context.GlobalContext
import org.koin.core.module.Module

/**
 * Loads a feature's Koin modules into the running Koin (also from inside a startKoin block,
 * which registers its Koin before running the block).
 */
abstract class BaseModuleLoader(private val name: String) {

    abstract fun getModules(): List<Module>

    fun load() = load(getModules())

    fun load(modules: List<Module>) {
        EKLog.d(name, "Loading ${modules.size} Koin modules")
        GlobalContext.get().loadModules(modules)
    }
}
