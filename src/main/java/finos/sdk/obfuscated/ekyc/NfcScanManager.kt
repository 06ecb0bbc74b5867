/*
 * Runs one NFC chip scan at a time by pairing the injected NFC view model with the platform reader
 * mode of the current activity. startScanNFC opens a session with a fresh token, starts the view
 * model scan and enables reader mode. The view model's progress, retry, success and error
 * callbacks carry that token, so callbacks from an ended session are dropped. The session,
 * activity reference and reader-mode flag are changed only under one lock. The host activity must
 * call onActivityResume and onActivityPause so that reader mode follows its lifecycle, and a
 * delivered success or error clears the session and turns reader mode off.
 */
package finos.sdk.obfuscated.ekyc

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Build
import android.os.Bundle
import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.define.EKYCEvent
import finos.sdk.core.model.response.SDKEkycResult
import finos.sdk.core.model.sdk.config.EKYCConfigSDK
import finos.sdk.core.utils.EKLog
import finos.sdk.core.utils.isNull
import finos.sdk.nfc.SDKNfcViewModel
import java.lang.ref.WeakReference
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent

internal object NfcScanManager {

    /**
     * Resolved from Koin on first use of viewModel, not when the object loads.
     */
    private val nfcViewModel: Lazy<SDKNfcViewModel> = KoinJavaComponent.inject(SDKNfcViewModel::class.java)
    private val viewModel: SDKNfcViewModel get() = nfcViewModel.value

    /**
     * Guards currentSession, activityRef, readerModeWanted and sessionCounter; the caller's
     * success and error callbacks are invoked outside it.
     */
    private val lock = Any()

    /**
     * Incremented for each started session, so tokens start at 1 and never repeat; a result whose
     * token differs from the current session's token is stale.
     */
    private var sessionCounter: Long = 0L
    private var currentSession: ScanSession? = null

    private var nfcAdapter: NfcAdapter? = null
    private var activityRef: WeakReference<Activity>? = null
    /**
     * Cleared on pause and whenever the session is cleared here; enableReaderMode does nothing
     * while it is false.
     */
    private var readerModeWanted: Boolean = false

    fun startScanNFC(
        activity: Activity,
        ekycConfigSDK: EKYCConfigSDK,
        callbackOnStart: () -> Unit = {},
        callbackOnProgress: ((progress: Int) -> Unit)? = null,
        callbackSuccess: (action: EKYCEvent, data: SDKEkycResult?) -> Unit = { _, _ -> },
        callbackError: (action: EKYCErrorEvent, data: EKYCErrorResult) -> Unit = { _, _ -> }
    ) {
        val appKey = ekycConfigSDK.appKey
        // A missing app key or NFC config fails at once with SDK_START_ERROR, before any session
        // state changes.
        if (isNull(appKey?.appKey)) {
            callbackError(EKYCErrorEvent.SDK_START_ERROR, EKYCErrorResult.SDK_START_ERROR)
            return
        }
        val nfcConfig = ekycConfigSDK.nfcConfig
        if (nfcConfig == null) {
            callbackError(EKYCErrorEvent.SDK_START_ERROR, EKYCErrorResult.SDK_START_ERROR)
            return
        }

        var err = false
        synchronized(lock) {
            // Only one scan may run at a time. A live session here, or a scan the view model still
            // reports as running, makes the call fail with NFC_ERROR after the lock is released.
            if (currentSession == null && !viewModel.isScanningNFC()) {
                val sessionToken = ++sessionCounter
                currentSession = ScanSession(token = sessionToken, callbackError = callbackError)
                activityRef = WeakReference(activity)
                readerModeWanted = true

                EKLog.d("NFC", "startScanNFC")

                viewModel.startScanNFC(
                    context = activity.applicationContext,
                    nfcConfig = nfcConfig,
                    appKey = ekycConfigSDK.appKey?.appKey,
                    onStart = callbackOnStart,
                    onReadProgress = { progress ->
                        if (progress >= 4) {
                            stopReaderForToken(sessionToken)
                        }
                        callbackOnProgress?.invoke(progress)
                    },
                    onAwaitFreshTag = {
                        onRetryTimeout(sessionToken)
                    },
                    onSuccess = { event, data ->
                        launchOnMain(sessionToken) {
                            callbackSuccess(event, data)
                        }
                    },
                    onError = { event, errorMsg ->
                        val err = EKYCErrorResult.createCustom(
                            code = EKYCErrorResult.SCAN_NFC_ERROR.code,
                            message = errorMsg ?: EKYCErrorResult.SCAN_NFC_ERROR.message
                        )
                        launchOnMain(sessionToken) {
                            callbackError(event, err)
                        }
                    }
                )
                // Called while holding the lock, after the session and readerModeWanted are set,
                // because enableReaderMode requires both.
                enableReaderMode(activity)
            } else {
                err = true
            }
        }
        if(err){
            callbackError(
                EKYCErrorEvent.NFC_ERROR,
                EKYCErrorResult.SCAN_NFC_ERROR
            )
            return
        }
    }

    fun onActivityResume(activity: Activity) {
        synchronized(lock) {
            activityRef = WeakReference(activity)
            readerModeWanted = true
            // Reader mode is not re-enabled mid-read or after the chip read has finished, but the
            // stored activity and flag are still updated for later retries.
            if (viewModel.isReadingTag()) {
                return
            }
            if (currentSession?.chipReadFinished == true) {
                return
            }
            enableReaderMode(activity)
        }
    }

    fun onActivityPause(activity: Activity) {
        synchronized(lock) {
            // Clearing the flag also stops onRetryTimeout from turning reader mode back on while
            // the activity is paused.
            readerModeWanted = false
            disableReaderMode(activity)
        }
    }

    fun forwardNewIntent(intent: Intent?) {
        viewModel.onNewIntent(intent)
    }

    fun handleTag(tag: Tag?) {
        viewModel.handleTag(tag)
    }

    fun isNfcAvailable(context: Context): Boolean =
        resolveAdapter(context) != null

    /**
     * True only when an adapter exists and is enabled and, from
     * Build.VERSION_CODES.VANILLA_ICE_CREAM on, also has its reader option enabled; any exception
     * gives false.
     */
    fun isNfcReady(context: Context): Boolean {
        return try {
            val adapter = resolveAdapter(context) ?: return false
            if (!adapter.isEnabled) {
                false
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                true
            } else {
                adapter.isReaderOptionEnabled
            }
        } catch (_: Exception) {
            false
        }
    }

    fun cancelScan(notifyUser: Boolean = true) {
        var cancelledViaFastPath = false
        var activityToDisable: Activity? = null
        var sessionToFailOnMain: ScanSession? = null

        synchronized(lock) {
            // Taken before cancelling so that the cancel notice can go to this session's own error
            // callback.
            sessionToFailOnMain = currentSession
            // When the view model takes the cancel, local session state is left untouched here and
            // nothing more is done.
            if (viewModel.cancelNFC(notifyUser)) {
                cancelledViaFastPath = true
            } else {
                currentSession = null
                readerModeWanted = false
                activityToDisable = activityRef?.get()
                activityRef = null
            }
        }

        if (cancelledViaFastPath) return

        // The cancel notice and the reader-mode shutdown run on the main thread, outside the lock;
        // with notifyUser false or no session, only reader mode is turned off.
        MainScope().launch {
            val sessionSnapshot = sessionToFailOnMain
            if (notifyUser && sessionSnapshot != null) {
                sessionSnapshot.callbackError(
                    EKYCErrorEvent.CANCELLED,
                    EKYCErrorResult.SDK_CANCELLED
                )
            }
            activityToDisable?.let { disableReaderMode(it) }
        }
    }

    fun isScanning(): Boolean = synchronized(lock) {
        currentSession != null
    }

    private fun onRetryTimeout(token: Long) {
        synchronized(lock) {
            val session = currentSession ?: return
            // Only the current, unfinished session with a still-live activity may re-enable reader
            // mode.
            if (session.token != token || session.chipReadFinished) return
            val activity = activityRef?.get() ?: return
            enableReaderMode(activity)
        }
    }

    private fun stopReaderForToken(token: Long) {
        synchronized(lock) {
            val session = currentSession ?: return
            if (session.token != token || session.chipReadFinished) return
            // Set once per session; a second call with the same token returns early.
            session.chipReadFinished = true
            val activity = activityRef?.get() ?: return
            disableReaderMode(activity)
        }
    }

    // Ends the session of this token and runs the callback on the main thread; stale tokens are ignored.
    private fun launchOnMain(token: Long, block: () -> Unit) {
        MainScope().launch {
            var activityToDisable: Activity? = null
            synchronized(lock) {
                // A token other than the current session's ends the coroutine without running
                // block.
                if (currentSession?.token != token) return@launch
                currentSession = null
                readerModeWanted = false
                activityToDisable = activityRef?.get()
                activityRef = null
            }
            // Reader mode is turned off outside the lock, before block runs.
            activityToDisable?.let { disableReaderMode(it) }
            block()
        }
    }

    private fun resolveAdapter(context: Context): NfcAdapter? {
        return try {
            // Null when the device has no NFC adapter; exceptions are also mapped to null.
            NfcAdapter.getDefaultAdapter(context)
        } catch (_: Exception) {
            null
        }
    }

    private fun enableReaderMode(activity: Activity) {
        // Runs only for a current, unfinished session that the view model is still scanning and
        // that still wants reader mode; every caller here holds the lock.
        val session = currentSession ?: return
        if (session.chipReadFinished) return
        if (!viewModel.isScanningNFC() || !readerModeWanted) return

        try {
            val adapter = resolveAdapter(activity)
            // Stored so disableReaderMode can turn off the same adapter; a null adapter clears it.
            nfcAdapter = adapter
            if (adapter == null) return
            // Polls only NFC-A and NFC-B tags, without platform sounds and without the NDEF check;
            // tag presence is checked every 250 ms.
            val flags = NfcAdapter.FLAG_READER_NFC_A or
                NfcAdapter.FLAG_READER_NFC_B or
                NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS or
                NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
            val opts = Bundle().apply {
                putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250)
            }
            // Each discovered tag goes to handleTag, which passes it to the view model.
            adapter.enableReaderMode(activity, { tag -> handleTag(tag) }, flags, opts)
            EKLog.d(
                "NFC",
                "Reader mode enabled with SKIP_NDEF and 250ms presence delay"
            )
        } catch (e: Exception) {
            EKLog.e("NFC", "Failed to enable reader mode: ${e.javaClass.simpleName}")
        }
    }

    private fun disableReaderMode(activity: Activity) {
        try {
            // Does nothing if reader mode was never enabled; the adapter is forgotten even when
            // disabling throws.
            nfcAdapter?.disableReaderMode(activity)
        } catch (_: Exception) {
        } finally {
            nfcAdapter = null
        }
    }
}
