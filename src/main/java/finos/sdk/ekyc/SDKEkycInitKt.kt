/*
 * Builds the eKYC transaction view-model module and gathers it with the OCR, face service, C06,
 * liveness, NFC, SMS OTP and core modules into the list that SDKEkycInit loads.
 */
@file:JvmName("SDKEkycInitKt")

package finos.sdk.ekyc

import finos.sdk.c06.sdkViewModelC06Module
import finos.sdk.core.di.sdkCoreModule
import finos.sdk.faceservice.sdkViewModelFaceServiceModule
import finos.sdk.liveness.sdkViewModelLivenessModule
import finos.sdk.nfc.sdkViewModelNfcModule
import finos.sdk.obfuscated.ekyc.EkycTransactionViewModel
import finos.sdk.ocr.sdkViewModelOCRModule
import finos.sdk.smsotp.sdkViewModelSmsOtpModule

import kotlin.jvm.JvmField

import org.koin.dsl.module

@JvmField
internal val sdkViewModelEkycModule = module {
    // single: one shared EkycTransactionViewModel for the whole Koin container; its constructor
    // argument is resolved from Koin.
    single {
        EkycTransactionViewModel(
            get(),
        )
    }
}

/**
 * Eight modules in total; sdkViewModelC06Module is the same instance that SDKC06Init returns on
 * its own.
 */
internal val injectFinOSeKYCModule =
    listOf(
        sdkViewModelOCRModule,
        sdkViewModelFaceServiceModule,
        sdkViewModelC06Module,
        sdkViewModelLivenessModule,
        sdkViewModelNfcModule,
        sdkViewModelSmsOtpModule,
        sdkViewModelEkycModule,
        sdkCoreModule,
    )
