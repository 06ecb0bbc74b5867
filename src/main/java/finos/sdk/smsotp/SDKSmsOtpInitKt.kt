@file:JvmName("SDKSmsOtpInitKt")

package finos.sdk.smsotp

import kotlin.jvm.JvmField

import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * The SMS OTP module registers no definitions of its own.
 */
@JvmField
val sdkViewModelSmsOtpModule: Module = module {
}
