/*
 * Exposes, under a fixed Java class name, a Koin module that registers the OCR view model as a
 * factory, giving a new instance per request.
 */
@file:JvmName("SDKOcrInitKt")

package finos.sdk.ocr

import finos.sdk.obfuscated.ekyc.OcrViewModelDefinition
import kotlin.jvm.JvmField
import org.koin.core.module.Module
import org.koin.dsl.module

@JvmField
val sdkViewModelOCRModule: Module = module {
	factory(definition = OcrViewModelDefinition)
}
