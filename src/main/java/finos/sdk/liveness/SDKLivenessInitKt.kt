/*
 * Defines the liveness Koin module, exposed to Java as a plain static field.
 */
@file:JvmName("SDKLivenessInitKt")

package finos.sdk.liveness

import kotlin.jvm.JvmField
import org.koin.core.module.Module
import org.koin.core.module.dsl.factoryOf
import org.koin.dsl.module

@JvmField
val sdkViewModelLivenessModule: Module = module {
	// Each injection gets a fresh SDKLivenessViewModel with SDKEkycService resolved from Koin.
	factoryOf(::SDKLivenessViewModel)
}
