/*
 * Base Application that starts the eKYC SDK in onCreate with the env, appModules and appKey a
 * subclass overrides, then calls onInitSDKSuccess from the init callback.
 */
package finos.sdk.ekyc

import android.app.Application

import androidx.annotation.Keep

import finos.sdk.core.constant.SDKEnv

import org.koin.core.module.Module

@Keep
open class SDKEkycApplication : Application() {

    open fun onInitSDKSuccess() {}

    override fun onCreate() {
        super.onCreate()

        FinOSeKYC.initSDKEkyc(applicationContext, env, appModules, appKey) {
            onInitSDKSuccess()
        }
    }

    open val appModules: List<Module>? = null
    open val env: SDKEnv = SDKEnv.TEST
    open val appKey: String = ""

}
