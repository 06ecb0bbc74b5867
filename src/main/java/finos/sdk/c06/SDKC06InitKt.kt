/*
 * Defines the Koin module that builds C06ViewModel from its constructor reference; both SDKC06Init
 * and injectFinOSeKYCModule include it.
 */
@file:JvmName("SDKC06InitKt")

package finos.sdk.c06

import finos.sdk.obfuscated.ekyc.C06ViewModel

import kotlin.jvm.JvmField

import org.koin.core.module.dsl.viewModelOf
import org.koin.dsl.module

@JvmField
internal val sdkViewModelC06Module = module {
    viewModelOf(::C06ViewModel)
}
