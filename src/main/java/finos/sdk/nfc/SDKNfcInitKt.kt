/*
 * Defines the Koin module whose factory builds a new SDKNfcViewModel on every request, filling its
 * constructor parameters from other Koin definitions.
 */
@file:JvmName("SDKNfcInitKt")

package finos.sdk.nfc

import kotlin.jvm.JvmField

import org.koin.core.module.dsl.factoryOf
import org.koin.dsl.module

/**
 * JvmField exposes the module as a plain static field of SDKNfcInitKt for Java callers, with no
 * getter.
 */
@JvmField
val sdkViewModelNfcModule = module {
    factoryOf(::SDKNfcViewModel)
}
