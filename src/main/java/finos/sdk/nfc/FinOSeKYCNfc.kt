package finos.sdk.nfc

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.nfc.Tag

import androidx.annotation.Keep

import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.define.EKYCEvent
import finos.sdk.core.model.response.SDKEkycResult
import finos.sdk.core.model.sdk.config.EKYCConfigSDK
import finos.sdk.obfuscated.ekyc.NfcScanManager

/**
 * Facade dành cho người tích hợp SDK.
 *
 * Cung cấp đầy đủ vòng đời NFC:
 * - startEkyc(...)
 * - onResumeNfc()
 * - onPauseNfc()
 * - onNewIntentNfc()
 * - handleTag(tag)
 */
@Keep
object FinOSeKYCNfc {

    /**
     * Bắt đầu quá trình quét NFC.
     */
    fun startEkyc(
        activity: Activity,
        ekycConfigSDK: EKYCConfigSDK,

        callbackOnStart: (() -> Unit) = {},
        callbackOnProgress: ((progress: Int) -> Unit)? = null,
        callbackSuccess: (event: EKYCEvent, resultMRZ: SDKEkycResult?) -> Unit = { event: EKYCEvent,
                                                                                   data: SDKEkycResult? ->
        },
        callbackError: (event: EKYCErrorEvent, error: EKYCErrorResult) -> Unit = { event: EKYCErrorEvent,
                                                                                   error: EKYCErrorResult ->
        }
    ) {
        // The default callbacks do nothing, so a caller that leaves out callbackSuccess or
        // callbackError never hears of a result or failure; progress is reported only if
        // callbackOnProgress is given.
        NfcScanManager.startScanNFC(
            activity = activity,
            ekycConfigSDK = ekycConfigSDK,
            callbackOnStart = callbackOnStart,
            callbackOnProgress = callbackOnProgress,
            callbackSuccess = callbackSuccess,
            callbackError = callbackError
        )
    }


    /**
     * Forward from Activity.onResume()
     */
    fun onResumeNfc(activity: Activity) {
        // This only forwards; nothing here hooks the lifecycle, so the host activity must call it
        // from its own onResume.
        NfcScanManager.onActivityResume(activity)
    }

    /**
     * Forward from Activity.onPause()
     */
    fun onPauseNfc(activity: Activity) {
        // Call from onPause with the same activity that was passed to onResumeNfc.
        NfcScanManager.onActivityPause(activity)
    }

    /**
     * Forward from Activity.onNewIntent()
     */
    fun onNewIntentNfc(intent: Intent?) {
        // A null intent is passed on unchanged, not filtered here.
        NfcScanManager.forwardNewIntent(intent)
    }

    /**
     * Callback khi người tích hợp nhận được Tag.
     */
    fun handleTag(tag: Tag?){
        // A null tag is forwarded as is rather than rejected here.
        NfcScanManager.handleTag(tag)
    }

    /**
     * Kiểm tra thiết bị có NFC hay không.
     */
    fun checkNFCSupport(context: Context): Boolean {
        // A device can support NFC yet have it switched off, so check both this and
        // checkNfcEnabled before startEkyc.
        return NfcScanManager.isNfcAvailable(context)
    }

    /**
     * Kiểm tra NFC đang bật hay tắt.
     */
    fun checkNfcEnabled(context: Context): Boolean {
        return NfcScanManager.isNfcReady(context)
    }

    /**
     * Hủy scan NFC.
     */
    fun cancelNFC() {
        NfcScanManager.cancelScan()
    }

    /**
     * Hủy scan NFC, dùng nội bộ trong SDK.
     */
    internal fun cancelNFCSilently() {
        // Internal, so host apps cannot reach it; they use cancelNFC.
        NfcScanManager.cancelScan(false)
    }

    /**
     * Kiểm tra có đang scan NFC hay không.
     */
    fun isScanningNFC(): Boolean {
        return NfcScanManager.isScanning()
    }

}
