/*
 * Defines the Koin module for the face service, exposed to Java as a plain static field.
 */
@file:JvmName("SDKFaceServiceInitKt")

package finos.sdk.faceservice

import finos.sdk.obfuscated.ekyc.EkycServiceProvider
import kotlin.jvm.JvmField
import org.koin.core.module.Module
import org.koin.core.module.dsl.factoryOf
import org.koin.dsl.module

@JvmField
val sdkViewModelFaceServiceModule: Module = module {
	// Each injection builds a new EkycServiceProvider, with its constructor arguments resolved
	// from Koin.
	factoryOf(::EkycServiceProvider)
}
