/*
 * Drives one NFC chip read of an ICAO-style identity card, from tag discovery to delivery of the
 * parsed result, using jmrtd over Android's IsoDep. startScanNFC only arms a session: it stores
 * the callbacks and MRZ config and sets scanActive. onNewIntent or handleTag then launches a
 * background job. That job attaches the tag (prepareTagConnection), performs BAC
 * (initServiceReadNfc) and reads the data groups (readNfcData), retrying once with smaller blocks.
 * Every path that ends a session (success, error or cancel) works under the same monitor and bumps
 * or checks scanGeneration, so a job from an older session can never attach resources or fire
 * callbacks for a newer one.
 */
package finos.sdk.nfc

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import android.os.Build
import android.os.Parcelable
import android.provider.Settings
import android.util.Base64

import finos.sdk.c06.FinOSeKYCC06
import finos.sdk.core.base.SDKBaseViewModel
import finos.sdk.core.constant.GeneratedDevConfig
import finos.sdk.core.constant.SDKFinOS
import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.define.EKYCEvent
import finos.sdk.core.model.request.AuditNfcRequest
import finos.sdk.core.model.request.emptyAuditFields
import finos.sdk.core.model.response.SDKEkycResult
import finos.sdk.core.model.response.nfc.DG13File
import finos.sdk.core.model.response.nfc.NFCData
import finos.sdk.core.model.sdk.config.AppKeyConfig
import finos.sdk.core.model.sdk.config.C06Config
import finos.sdk.core.model.sdk.config.EKYCConfigSDK
import finos.sdk.core.model.sdk.config.NfcConfig
import finos.sdk.core.service.android.SDKEkycService
import finos.sdk.core.utils.EKLog
import finos.sdk.core.utils.EkycErrorSink
import finos.sdk.core.utils.isNotNull
import finos.sdk.core.utils.isNull
import finos.sdk.nfc.exception.NFCFrameworkException
import finos.sdk.obfuscated.ekyc.HapticFeedback
import finos.sdk.obfuscated.ekyc.NfcDataGroup
import finos.sdk.obfuscated.ekyc.ScanReadState

import java.io.DataInputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

import net.sf.scuba.smartcards.CardService

import org.jmrtd.BACKey
import org.jmrtd.BACKeySpec
import org.jmrtd.PassportService
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG14File
import org.jmrtd.lds.icao.DG15File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.iso19794.FaceImageInfo
import org.jmrtd.lds.iso19794.FaceInfo

/**
 * View model that owns the session state, the open IsoDep and PassportService handles, and the
 * callbacks for one scan at a time. sdkEkycService is used only to send audit records after a scan
 * ends.
 */
class SDKNfcViewModel(
    val sdkEkycService: SDKEkycService
) : SDKBaseViewModel() {

    val TAG = SDKNfcViewModel::class.java.simpleName
    /**
     * Source of the MRZ key (document number, birth date, expiry date) used by handleTag. It is
     * set by startScanNFC and nulled when the session ends, so handleTag after that point fails
     * the MRZ check.
     */
    private var nfcConfig: NfcConfig? = null
    /**
     * Single live IsoDep connection. prepareTagConnection replaces it, and close() releases it
     * together with passportService.
     */
    private var isoDep: IsoDep? = null
    private var passportService: PassportService? = null
    /**
     * Makes the tag vibration play once per tag contact. waitForFreshTag resets it so that the
     * next tap vibrates again.
     */
    private val hasPlayedTagHaptic = AtomicBoolean(false)
    // True while a scan session is active.
    val scanActive = AtomicBoolean(false)
    // Ensures the read-start callback fires once per scan session.
    val hasNotifiedReadStart = AtomicBoolean(false)
    /**
     * Session token that startScanNFC, cancelNFC and completeScanWithError each increment. A read
     * job captures the value at launch and compares it before attaching or finishing. For example,
     * if the job holds 3 and a cancel moves the counter to 4, every later check in that job fails
     * and it delivers nothing.
     */
    val scanGeneration = AtomicLong(0L)
    // Reset inside synchronized blocks for each scan session.
    @Volatile var scanReadState = ScanReadState()
    /**
     * Held weakly, so a finished or rotated Activity is not kept alive by this view model. Haptics
     * are simply skipped once the Context is gone.
     */
    private var nfcContext: WeakReference<Context>? = null
    var onReadNFCStart: (() -> Unit)? = null
    var onReadProgress: ((Int) -> Unit)? = null
    /**
     * Set by startScanNFC to a wrapper that audits the success, optionally runs C06, then calls
     * the caller's onSuccess.
     */
    private var onReadNFCDone: ((NFCData) -> Unit)? = null
    /**
     * Set by startScanNFC to a wrapper that sends an error audit before calling the caller's
     * onError. It is read and cleared under the lock so that it fires at most once.
     */
    private var onFailure: ((EKYCErrorEvent, String) -> Unit)? = null
    private var onAwaitFreshTag: (() -> Unit)? = null
    /**
     * Checked by the tag handlers and by checkConnect. Between reads, checkConnect turns a cancel
     * into a ConnectionError.
     */
    @Volatile var isCancelled = false

    fun isScanningNFC(): Boolean = !isCancelled && scanActive.get()

    /**
     * True while the background read job named "JobCheckNfcSync" is running, which is narrower
     * than isScanningNFC.
     */
    fun isReadingTag(): Boolean = !isCancelled && isRunningJob("JobCheckNfcSync")

    /**
     * Stops any session: it cancels the read job, releases the chip and invalidates the
     * generation. It returns true only if a session was active and notifyUser asked for the
     * failure callback. When nothing was active, the state is still reset, but no callback fires.
     */
    fun cancelNFC(notifyUser: Boolean = true): Boolean {
        val wasActive: Boolean
        val cancelledCallback: ((EKYCErrorEvent, String) -> Unit)?
        synchronized(this) {
            // compareAndSet means only one of cancelNFC, finishScanAndClose or
            // completeScanWithError can claim the end of a session.
            wasActive = scanActive.compareAndSet(true, false)
            // The callback is captured before clearActiveCallbacksLocked nulls it, and it is
            // invoked outside the lock so that caller code never runs while the monitor is held.
            cancelledCallback = onFailure
            isCancelled = true
            cancelJob("JobCheckNfcSync")
            close()
            scanGeneration.incrementAndGet()
            scanReadState = ScanReadState()
            hasNotifiedReadStart.set(false)
            clearActiveCallbacksLocked()
        }
        EKLog.d(TAG, "NFCFrameworkException.UserCanceled")
        val shouldNotify = wasActive && notifyUser
        if (shouldNotify) {
            cancelledCallback?.invoke(EKYCErrorEvent.NFC_ERROR, "Người dùng đã hủy quét NFC.")
        }
        return shouldNotify
    }

    /**
     * Only prepares a session and does not touch the chip. The actual read starts when a tag
     * arrives through onNewIntent or handleTag. appKey and context are captured in the success and
     * error wrappers for auditing and C06.
     */
    fun startScanNFC(
        context: Context,
        nfcConfig: NfcConfig,
        appKey: String? = null,
        onStart: () -> Unit,
        onReadProgress: ((Int) -> Unit)? = null,
        onAwaitFreshTag: (() -> Unit)? = null,
        onSuccess: (EKYCEvent, SDKEkycResult) -> Unit,
        onError: (EKYCErrorEvent, String) -> Unit
    ) {
        val started = synchronized(this) {
            // A second call while a session is active returns false here and changes nothing. Only
            // the new caller's onError is told.
            if (!scanActive.compareAndSet(false, true)) return@synchronized false
            scanGeneration.incrementAndGet()
            isCancelled = false
            hasPlayedTagHaptic.set(false)
            hasNotifiedReadStart.set(false)
            scanReadState = ScanReadState()
            setNfcConfig(nfcConfig)
            nfcContext = WeakReference(context)
            this.onReadNFCStart = onStart
            this.onReadProgress = onReadProgress
            this.onAwaitFreshTag = onAwaitFreshTag
            // Wraps the caller's onSuccess, so the audit and the optional C06 check run before the
            // caller sees the result.
            this.onReadNFCDone =
                { nfcData -> handleNFCSuccess(nfcData, nfcConfig, appKey, context, onSuccess, onError) }
            this.onFailure =
                { errorEvent, message ->
                    handleNFCError(errorEvent, nfcConfig, context)
                    onError(errorEvent, message)
                }
            true
        }
        // The rejection is reported outside the lock, directly to this call's onError. No audit is
        // sent, because onFailure is not involved.
        if (!started) {
            onError(EKYCErrorEvent.NFC_ERROR, "Đang có một phiên quét NFC khác.")
        }
    }

    @SuppressLint("HardwareIds")
    fun getAndroidId(context: Context): String {
        // ANDROID_ID can be null, in which case the id becomes just "mobile_".
        val androidId =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        return "mobile_${androidId}"
    }

    fun setNfcConfig(nfcConfig: NfcConfig?) {
        this.nfcConfig = nfcConfig
    }

    /**
     * Accepts only ACTION_TECH_DISCOVERED intents that arrive while a session is active. Other
     * intents, or tags without IsoDep, are logged and ignored without ending the session.
     */
    fun onNewIntent(intent: Intent?) {
        if (intent == null || intent.action != NfcAdapter.ACTION_TECH_DISCOVERED ||
            !scanActive.get() || isCancelled
        ) {
            return
        }
        // The typed getParcelableExtra overload exists only from API 33. Older devices use the
        // untyped call with a safe cast.
        val tag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag::class.java)
        } else {
            intent.getParcelableExtra<Parcelable>(NfcAdapter.EXTRA_TAG) as? Tag
        }
        val isIsoDep = tag?.techList?.contains(IsoDep::class.java.name) == true
        if (tag != null && isIsoDep) {
            EKLog.d(TAG, "NFC intent tag received")
            handleTag(tag)
            return
        }
        EKLog.d(TAG, "NFC intent did not contain an IsoDep tag")
    }

    /**
     * Validates the MRZ key for the discovered tag and starts the background read job.
     */
    fun handleTag(tag: Tag?) {
        if (!scanActive.get() || isCancelled) {
            EKLog.d(TAG, "Ignoring NFC tag because no scan is active")
            return
        }
        EKLog.d(TAG, "NFC tag received")
        // The vibration plays on the first non-null tag of the session, before MRZ validation, so
        // an invalid key still gives feedback once.
        if (tag != null && hasPlayedTagHaptic.compareAndSet(false, true)) {
            nfcContext?.get()?.let { HapticFeedback.vibrate(it, 200L) }
        }

        val documentNumber = nfcConfig?.documentNumber.orEmpty()
        val dob = nfcConfig?.birthDate.orEmpty()
        val expire = nfcConfig?.expireDate.orEmpty()

        // A missing tag or an empty MRZ field ends the whole session through
        // completeScanWithError, which fires the error callback once.
        if (tag == null || documentNumber.isEmpty() || expire.isEmpty() || dob.isEmpty()) {
            EKLog.d(TAG, "NFCFrameworkException.InvalidMRZKey")
            completeScanWithError("Dữ liệu MRZ không hợp lệ. Cần OCR mặt sau CCCD trước.")
            return
        }
        val currentNfcConfig = nfcConfig
        if (currentNfcConfig == null) {
            completeScanWithError("Cấu hình NFC bị thiếu.")
            return
        }
        // BAC derives its session keys from these three MRZ fields, so a mismatch with the printed
        // card makes doBAC fail.
        val bacKey = BACKey(
            currentNfcConfig.documentNumber,
            currentNfcConfig.birthDate,
            currentNfcConfig.expireDate
        )
        // The generation and callbacks are captured now, so the job keeps reporting to the session
        // that launched it, even though the fields are cleared or replaced later.
        val generation = scanGeneration.get()
        val onSuccess = onReadNFCDone
        val onError = onFailure

        // replaceRunning cancels an earlier read job with the same name, so a new tap restarts the
        // read instead of running in parallel.
        launchOnViewModelScope(
            "JobCheckNfcSync",
            replaceRunning = true
        ) {
            var nfcData: NFCData? = null
            var lastError: Exception? = null
            // There are at most two attempts. The first uses the library default block size and an
            // 8000 ms timeout. The retry uses 96-byte blocks and a 10000 ms timeout, which helps
            // marginal contact.
            for (attempt in 1..MAX_READ_ATTEMPTS) {
                try {
                    val timeout = if (attempt == 1) {
                        INITIAL_TRANSCEIVE_TIMEOUT_MS
                    } else {
                        RETRY_TRANSCEIVE_TIMEOUT_MS
                    }
                    val blockSize = if (attempt == 1) {
                        PassportService.DEFAULT_MAX_BLOCKSIZE
                    } else {
                        RETRY_BLOCK_SIZE
                    }
                    nfcData = withContext(Dispatchers.IO) {
                        prepareTagConnection(tag, timeout, generation)
                        initServiceReadNfc(
                            blockSize,
                            hasNotifiedReadStart.compareAndSet(false, true),
                            generation,
                            bacKey
                        )
                        // Each attempt starts with a new NFCData and an empty completed-group set,
                        // so a retry re-reads every group from the start.
                        readNfcData(currentNfcConfig, NFCData(), mutableSetOf(), blockSize)
                    }
                    break
                } catch (e: CancellationException) {
                    closeIfCurrent(generation)
                    return@launchOnViewModelScope
                } catch (e: Exception) {
                    lastError = e
                    // Retrying on the same tag handle is useless when the link is gone
                    // (TagLostException) or when the error is not I/O-related. In those cases the
                    // loop stops after the first failure.
                    if (!isRecoverableNfcException(e) || requiresFreshTag(e)) {
                        break
                    }
                    // Resources are released and the tag is given 300 ms to settle only between
                    // attempts, never after the last one.
                    if (attempt < MAX_READ_ATTEMPTS) {
                        closeIfCurrent(generation)
                        delay(RETRY_SETTLE_DELAY_MS)
                    }
                }
            }

            // If every attempt fails, a recoverable error keeps the session active and asks the
            // user for a new tap. Any other error ends the session and reports one generic
            // failure.
            if (nfcData == null) {
                // lastError is null only if no attempt ran, and then nothing is reported.
                val error = lastError ?: return@launchOnViewModelScope
                if (isRecoverableNfcException(error)) {
                    waitForFreshTag(error, generation)
                } else {
                    closeIfCurrent(generation)
                    if (!isCancelled && finishScanAndClose(generation)) {
                        handleNfcException(error, onError)
                    }
                }
                return@launchOnViewModelScope
            }
            // A false result means the session was cancelled or superseded while reading, so the
            // data is dropped.
            if (!finishScanAndClose(generation)) return@launchOnViewModelScope
            onSuccess?.invoke(nfcData)
        }
    }

    /**
     * Ends the session only if the caller's generation is current and the session is still active.
     * It releases the chip and clears callbacks, and it returns whether this caller won the end of
     * the session.
     */
    fun finishScanAndClose(generation: Long): Boolean = synchronized(this) {
        if (generation != scanGeneration.get() || !scanActive.compareAndSet(true, false)) {
            return@synchronized false
        }
        close()
        clearActiveCallbacksLocked()
        true
    }

    /**
     * The "Locked" suffix marks that callers hold the monitor. Clearing nfcConfig and nfcContext
     * here also makes stray tags fail the MRZ check afterwards.
     */
    private fun clearActiveCallbacksLocked() {
        onReadNFCStart = null
        onReadProgress = null
        onAwaitFreshTag = null
        onReadNFCDone = null
        onFailure = null
        nfcContext = null
        nfcConfig = null
    }

    /**
     * Runs after the session has already been closed. Serialization failures are reported to the
     * error sink and to onError, but the failure audit is not sent in that case.
     */
    private fun handleNFCSuccess(
        nfcData: NFCData,
        nfcConfig: NfcConfig,
        appKey: String?,
        context: Context,
        onResult: (EKYCEvent, SDKEkycResult) -> Unit,
        onError: (EKYCErrorEvent, String) -> Unit
    ) {
        try {
            // previousNumber falls back to the old number from the config when DG13 did not
            // provide one or was not read.
            if (nfcData.previousNumber.isNull()) nfcData.previousNumber = nfcConfig.documentNumberOld
            val nfcString = Json { prettyPrint = true }
                .encodeToString(NFCData.serializer(), nfcData)

            EKLog.d(TAG, "RAW NFC JSON: ${nfcString.length} chars")

            // The audit is sent in its own coroutine, so its outcome does not affect what the
            // caller receives.
            sendAuditNfcRequest(context, nfcConfig, nfcData, true)

            // With C06 checking on, the caller receives the NFC JSON together with the C06
            // response. Otherwise the caller gets the NFC JSON alone. Either way, delivery happens
            // on the main dispatcher.
            if (nfcConfig.isCheckC06 == true) {
                startC06Verification(nfcData, nfcConfig, appKey, nfcString, { result ->
                    launchOnViewModelScope("JobCheckC06Sync") {
                        withContext(Dispatchers.Main) {
                            onResult(EKYCEvent.NFC_SUCCESS, result)
                        }
                    }
                }, onError)
            } else {
                launchOnViewModelScope("JobCheckC06Sync") {
                    withContext(Dispatchers.Main) {
                        onResult(EKYCEvent.NFC_SUCCESS, SDKEkycResult(nfcResponse = nfcString))
                    }
                }
            }
        } catch (e: Exception) {
            EkycErrorSink.report(
                errorEvent = EKYCErrorEvent.NFC_ERROR,
                errorResult = EKYCErrorResult.SCAN_NFC_ERROR,
                stage = "NFC",
                transactionId = SDKFinOS.resolveTransactionId(nfcConfig.transactionId),
                throwable = e
            )
            onError(EKYCErrorEvent.NFC_ERROR, "Failed to process NFC data")
        }
    }

    /**
     * Feeds the SOD, card number and address from the chip into the C06 start call. Missing values
     * are sent as empty strings. A C06 failure is reported as C06_ERROR with the message text.
     */
    private fun startC06Verification(
        nfcData: NFCData,
        nfcConfig: NfcConfig,
        appKey: String?,
        nfcString: String,
        onSuccess: (SDKEkycResult) -> Unit,
        onError: (EKYCErrorEvent, String) -> Unit
    ) {
        val sod = nfcData.nfcInfo.sod ?: ""
        val cardNumber = nfcData.cardNumber ?: ""
        // Prefer the permanent address, fall back to the hometown.
        val address = (if (nfcData.address.isNotNull()) nfcData.address else nfcData.hometown) ?: ""
        FinOSeKYCC06.startEkyc(
            EKYCConfigSDK(
                AppKeyConfig(appKey ?: ""),
                c06Config = C06Config(
                    sod,
                    cardNumber,
                    address,
                    SDKFinOS.resolveTransactionId(nfcConfig.transactionId)
                )
            ),
            { _, result ->
                onSuccess(
                    SDKEkycResult(
                        nfcResponse = nfcString,
                        checkC06Response = result?.checkC06Response
                    )
                )
            },
            { _, message ->
                onError(EKYCErrorEvent.C06_ERROR, message.toString())
            }
        )
    }

    /**
     * Sends a failure audit carrying only the device id, status and transaction id, before the
     * caller's onError runs.
     */
    private fun handleNFCError(
        errorEvent: EKYCErrorEvent,
        nfcConfig: NfcConfig,
        context: Context
    ) {
        sendAuditNfcRequest(context, nfcConfig, null, false)
    }

    /**
     * Falls back to the error-shaped request whenever nfcData is null, even if isSuccess is true.
     */
    private fun sendAuditNfcRequest(
        context: Context, nfcConfig: NfcConfig, nfcData: NFCData? = null, isSuccess: Boolean
    ) {
        launchOnViewModelScope("JobAuditNfcSync") {
            val request = if (isSuccess && nfcData != null) {
                createSuccessAuditRequest(nfcData, nfcConfig, context)
            } else {
                createErrorAuditRequest(nfcConfig, context)
            }
            sdkEkycService.auditNfc(request)
        }
    }

    /**
     * Maps the chip fields and the Base64 raw data groups into the audit record with status "200".
     * Groups that were skipped stay null.
     */
    fun createSuccessAuditRequest(
        nfcData: NFCData, nfcConfig: NfcConfig, context: Context
    ): AuditNfcRequest = emptyAuditFields().copy(
        deviceId = getAndroidId(context),
        idNumber = nfcData.cardNumber,
        name = nfcData.name,
        dateOfBirth = nfcData.dateOfBirth,
        sex = nfcData.sex,
        nationality = nfcData.nationality,
        nation = nfcData.nation,
        religion = nfcData.religion,
        hometown = nfcData.hometown,
        fullAddress = nfcData.address,
        character = nfcData.character,
        issueDate = nfcData.issueDate,
        expiredDate = nfcData.expiredDate,
        fatherName = nfcData.fatherName,
        motherName = nfcData.motherName,
        partnerName = nfcData.partnerName,
        oldIdNumber = nfcData.previousNumber,
        imageFace = nfcData.faceImage,
        mrz = nfcData.mrz,
        status = "200",
        transactionId = SDKFinOS.resolveTransactionId(nfcConfig.transactionId),
        sod = nfcData.nfcInfo.sod,
        com = nfcData.nfcInfo.com,
        dg1 = nfcData.nfcInfo.dg1,
        dg2 = nfcData.nfcInfo.dg2,
        dg13 = nfcData.nfcInfo.dg13,
        dg14 = nfcData.nfcInfo.dg14,
        dg15 = nfcData.nfcInfo.dg15
    )

    /**
     * Builds the failure audit record, which carries only the device id, status "500" and the
     * transaction id.
     */
    fun createErrorAuditRequest(nfcConfig: NfcConfig, context: Context): AuditNfcRequest =
        emptyAuditFields().copy(
            deviceId = getAndroidId(context),
            status = "500",
            transactionId = SDKFinOS.resolveTransactionId(nfcConfig.transactionId)
        )

    /**
     * Must run after prepareTagConnection, because it needs isoDep. The order is: notify start,
     * open CardService, open PassportService, attach under the lock, select the applet, then BAC.
     * A failure at any step propagates to the retry loop.
     */
    suspend fun initServiceReadNfc(
        blockSize: Int,
        notifyStart: Boolean,
        generation: Long,
        key: BACKeySpec?
    ) {
        if (notifyStart) {
            withContext(Dispatchers.Main) {
                onReadNFCStart?.invoke()
            }
        }
        // The connection may have been released by a cancel that ran since prepareTagConnection,
        // and that case surfaces as a recoverable ConnectionError.
        val currentIsoDep = isoDep ?: throw NFCFrameworkException.ConnectionError()
        val cardService = CardService.getInstance(currentIsoDep)
        cardService.open()

        val service = PassportService(
            cardService,
            PassportService.NORMAL_MAX_TRANCEIVE_LENGTH, // max transceive length
            blockSize,
            false,
            false
        )
        service.open()

        // The service is published only if the session did not change while it was opening.
        // Otherwise it is closed here and the job ends as cancelled.
        val attached = synchronized(this) {
            if (generation != scanGeneration.get() || isCancelled || !scanActive.get()) {
                false
            } else {
                passportService = service
                true
            }
        }
        if (!attached) {
            try {
                service.close()
            } catch (_: Exception) {
            }
            throw CancellationException("NFC scan cancelled")
        }

        EKLog.d(TAG, "PACE is disabled by default for CCCD. Proceeding directly to BAC...")

        // The applet is selected with false because no PACE was performed before BAC.
        service.sendSelectApplet(false)

        try {
            service.doBAC(key ?: throw NFCFrameworkException.InvalidMRZKey())
            EKLog.d(TAG, "BAC Succeeded")
        } catch (e: Exception) {
            EKLog.e(TAG, "BAC failed: ${e.javaClass.simpleName}")
            throw e
        }
    }

    /**
     * This check runs before each file read, so a cancel or a dropped link between groups stops
     * reading with a recoverable ConnectionError.
     */
    private fun checkConnect() {
        if (isCancelled || isoDep == null || isoDep?.isConnected == false) {
            throw NFCFrameworkException.ConnectionError()
        }
    }

    /** Attaches the tag's IsoDep handle if the scan generation is still current. */
    fun prepareTagConnection(tag: Tag, timeoutMs: Int, generation: Long) {
        val targetIsoDep = IsoDep.get(tag) ?: throw NFCFrameworkException.ConnectionError()
        // The timeout is set on the handle before it becomes visible to other methods.
        targetIsoDep.timeout = timeoutMs
        val attached = synchronized(this) {
            if (generation != scanGeneration.get() || isCancelled || !scanActive.get()) {
                return@synchronized false
            }
            // The previous handle is closed before the new one is stored, so at most one IsoDep
            // stays open.
            close()
            isoDep = targetIsoDep
            true
        }
        if (!attached) {
            try {
                targetIsoDep.close()
            } catch (_: Exception) {
            }
            throw CancellationException("NFC scan cancelled")
        }
    }

    /**
     * Ends an active session with the given message. Unlike cancelNFC, it does nothing at all if
     * no session is active.
     */
    private fun completeScanWithError(message: String) {
        var callback: ((EKYCErrorEvent, String) -> Unit)? = null
        val wasActive = synchronized(this) {
            if (!scanActive.compareAndSet(true, false)) {
                return@synchronized false
            }
            callback = onFailure
            isCancelled = true
            cancelJob("JobCheckNfcSync")
            close()
            scanGeneration.incrementAndGet()
            scanReadState = ScanReadState()
            hasNotifiedReadStart.set(false)
            clearActiveCallbacksLocked()
            true
        }
        if (wasActive) {
            callback?.invoke(EKYCErrorEvent.NFC_ERROR, message)
        }
    }

    /**
     * This uses the same monitor as the synchronized(this) blocks. It is reentrant, so the locked
     * paths can call it. Close failures are ignored so that both handles are always dropped.
     */
    @Synchronized
    private fun close() {
        try {
            passportService?.close()
        } catch (_: Exception) {
        }
        try {
            isoDep?.close()
        } catch (_: Exception) {
        }
        try {
            passportService = null
            isoDep = null
        } catch (e: Exception) {
            EKLog.e(TAG, "Failed to close NFC resources: ${e.javaClass.simpleName}")
        }
    }

    /**
     * Releases the chip only if the generation is still current, so a stale job cannot close a
     * newer session's connection.
     */
    fun closeIfCurrent(generation: Long) = synchronized(this) {
        if (generation == scanGeneration.get()) close()
    }

    /**
     * Leaves scanActive and the generation unchanged, so the session stays open. The next tag
     * intent goes through handleTag and launches a fresh job under the same generation. The UI
     * prompt fires only if the session is still current.
     */
    suspend fun waitForFreshTag(error: Throwable, generation: Long) {
        closeIfCurrent(generation)
        hasPlayedTagHaptic.set(false)
        EKLog.w(
            TAG,
            "NFC link lost (${error.javaClass.simpleName}); waiting for a fresh tag intent"
        )
        val callback = synchronized(this) {
            if (generation != scanGeneration.get() || isCancelled || !scanActive.get()) {
                null
            } else {
                onAwaitFreshTag
            }
        } ?: return
        withContext(Dispatchers.Main) {
            callback()
        }
    }

    /**
     * Reports the exception to the error sink, but the caller always sees the same generic message
     * whatever the cause.
     */
    fun handleNfcException(
        e: Exception,
        failureCallback: ((EKYCErrorEvent, String) -> Unit)?
    ) {
        EKLog.e("READ_NFC", "${EKYCErrorEvent.NFC_ERROR} exception=${e.javaClass.simpleName}")
        EkycErrorSink.report(
            errorEvent = EKYCErrorEvent.NFC_ERROR,
            errorResult = EKYCErrorResult.SCAN_NFC_ERROR,
            stage = "NFC",
            throwable = e
        )
        failureCallback?.invoke(EKYCErrorEvent.NFC_ERROR, "NFC Error")
    }

    /**
     * Reads the groups in a fixed order: COM, SOD, DG1, then DG13, DG14 and DG15, then DG2. COM
     * and the extended groups are best-effort. A failure in SOD, DG1 or DG2 propagates to the
     * retry loop. Groups already in completedGroups are skipped, and progress is reported as steps
     * 1 to 4.
     */
    suspend fun readNfcData(
        nfcConfig: NfcConfig?,
        nfcData: NFCData,
        completedGroups: MutableSet<NfcDataGroup>,
        blockSize: Int
    ): NFCData {
        // Progress steps are 1 for SOD, 2 for DG1, 3 for DG13 and 4 for DG2. DG14 and DG15 report
        // no progress.
        suspend fun fileRead(step: Int) {
            withContext(Dispatchers.Main) {
                onReadProgress?.invoke(step)
            }
        }

        // Reading needs the service attached by initServiceReadNfc.
        val service = passportService ?: throw NFCFrameworkException.ChipAuthenticationFailed()

        if (!completedGroups.contains(NfcDataGroup.COM)) {
            try {
                checkConnect()
                EKLog.d(TAG, "Read:comIn")
                val comIn =
                    service.getInputStream(PassportService.EF_COM, blockSize)
                val com = COMFile(comIn)
                nfcData.nfcInfo.com = Base64.encodeToString(com.encoded, Base64.NO_WRAP)
                completedGroups.add(NfcDataGroup.COM)
            } catch (e: Exception) {
                EKLog.w(TAG, "Optional COM read skipped/failed: ${e.message}")
            }
        }

        // The SOD is required, because the C06 check sends it.
        if (!completedGroups.contains(NfcDataGroup.SOD)) {
            checkConnect()
            EKLog.d(TAG, "Read:sodIn")
            val sodIn =
                service.getInputStream(PassportService.EF_SOD, blockSize)
            val sod = SODFile(sodIn)

            // Lưu lại SOD
            nfcData.nfcInfo.sod = Base64.encodeToString(sod.encoded, Base64.NO_WRAP)

            // The signature and certificate are filled only when optionalSOD is set. The
            // certificate is an empty string if it is missing or cannot be encoded.
            if (nfcConfig?.optionalSOD == true) {
                nfcData.signature = Base64.encodeToString(sod.encryptedDigest, Base64.NO_WRAP)
                nfcData.certificate = getSodCert(sod)
            }
            completedGroups.add(NfcDataGroup.SOD)
            fileRead(1)
        }

        if (!completedGroups.contains(NfcDataGroup.DG1)) {
            checkConnect()
            EKLog.d(TAG, "Read:dg1In")
            val dg1In =
                service.getInputStream(PassportService.EF_DG1, blockSize)
            val dg1 = DG1File(dg1In)

            nfcData.mrz = String(dg1.mrzInfo.encoded, Charsets.UTF_8)
            nfcData.nfcInfo.dg1 = Base64.encodeToString(dg1.encoded, Base64.NO_WRAP)

            // The DG1 values fill only fields that are still empty, so values set earlier take
            // precedence.
            if (nfcData.cardNumber.isNullOrEmpty()) {
                nfcData.cardNumber = dg1.mrzInfo.documentNumber?.trim()
                nfcData.idNumber = nfcData.cardNumber
            }
            if (nfcData.name.isNullOrEmpty()) {
                // For example, primary "ABC" and secondary "DEF<<GHI" become "ABC DEF GHI". The
                // filler '<' characters turn into spaces, and runs of spaces collapse to one.
                val parts = mutableListOf<String>()
                // Tự nối First Name và Last Name
                if (!dg1.mrzInfo.primaryIdentifier.isNullOrBlank())
                    parts.add(dg1.mrzInfo.primaryIdentifier)
                if (!dg1.mrzInfo.secondaryIdentifier.isNullOrBlank())
                    parts.add(dg1.mrzInfo.secondaryIdentifier)
                val cleanName = parts.joinToString(" ")
                    .replace("<", " ")
                    .split(" ")
                    .filter { it.isNotEmpty() }
                    .joinToString(" ")
                if (cleanName.isNotEmpty()) {
                    nfcData.name = cleanName
                }
            }
            if (nfcData.dateOfBirth.isNullOrEmpty()) {
                nfcData.dateOfBirth = dg1.mrzInfo.dateOfBirth
            }
            if (nfcData.sex.isNullOrEmpty()) {
                nfcData.sex = dg1.mrzInfo.gender?.name
            }
            if (nfcData.expiredDate.isNullOrEmpty()) {
                nfcData.expiredDate = dg1.mrzInfo.dateOfExpiry
            }
            completedGroups.add(NfcDataGroup.DG1)
            fileRead(2)
        }

        // Skip extended data groups (DG13, DG14, DG15) unless enabled or C06 checking needs them
        val shouldReadExtendedGroups =
            nfcConfig?.readExtendedDataGroups ?: GeneratedDevConfig.enableNfcExtendedDataGroups
        if (!shouldReadExtendedGroups && nfcConfig?.isCheckC06 != true) {
            EKLog.d(
                TAG,
                "Skipping extended data groups (DG13, DG14, DG15) — enableNfcExtendedDataGroups is false"
            )
        } else {
            if (!completedGroups.contains(NfcDataGroup.DG13)) {
                try {
                    checkConnect()
                    EKLog.d(TAG, "Read:dg13In")
                    val dg13In =
                        service.getInputStream(PassportService.EF_DG13, blockSize)
                    val dg13 = DG13File(dg13In)
                    // DG13 values win over DG1 where they are non-null. Fields such as hometown,
                    // address and issueDate are overwritten even when DG13 returns null for them.
                    nfcData.cardNumber = dg13.cardNumber ?: nfcData.cardNumber
                    nfcData.idNumber = dg13.cardNumber ?: nfcData.idNumber
                    nfcData.name = dg13.name ?: nfcData.name
                    nfcData.hometown = dg13.hometown
                    nfcData.address = dg13.address
                    nfcData.character = dg13.character
                    nfcData.issueDate = dg13.issueDate
                    nfcData.dateOfBirth = dg13.dateOfBirth ?: nfcData.dateOfBirth
                    nfcData.sex = dg13.sex ?: nfcData.sex
                    nfcData.nationality = dg13.nationality ?: nfcData.nationality
                    nfcData.nation = dg13.nation
                    nfcData.motherName = dg13.motherName
                    nfcData.fatherName = dg13.fatherName
                    nfcData.partnerName = dg13.partnerName
                    nfcData.previousNumber = dg13.previousNumber
                    nfcData.religion = dg13.religion
                    nfcData.expiredDate = dg13.expiredDate ?: nfcData.expiredDate
                    nfcData.nfcInfo.dg13 =
                        Base64.encodeToString(dg13.data?.encoded, Base64.NO_WRAP)
                    completedGroups.add(NfcDataGroup.DG13)
                    fileRead(3)
                } catch (e: Exception) {
                    EKLog.w(TAG, "Optional DG13 read skipped/failed: ${e.message}")
                }
            }

            if (!completedGroups.contains(NfcDataGroup.DG14)) {
                try {
                    checkConnect()
                    EKLog.d(TAG, "Read:dg14In")
                    val dg14In =
                        service.getInputStream(PassportService.EF_DG14, blockSize)
                    val dg14 = DG14File(dg14In)
                    nfcData.nfcInfo.dg14 = Base64.encodeToString(dg14.encoded, Base64.NO_WRAP)
                    completedGroups.add(NfcDataGroup.DG14)
                } catch (e: Exception) {
                    EKLog.w(TAG, "Optional DG14 read skipped/failed: ${e.message}")
                }
            }

            if (!completedGroups.contains(NfcDataGroup.DG15)) {
                try {
                    checkConnect()
                    EKLog.d(TAG, "Read:dg15In")
                    val dg15In =
                        service.getInputStream(PassportService.EF_DG15, blockSize)
                    val dg15 = DG15File(dg15In)
                    nfcData.nfcInfo.dg15 = Base64.encodeToString(dg15.encoded, Base64.NO_WRAP)
                    completedGroups.add(NfcDataGroup.DG15)
                } catch (e: Exception) {
                    EKLog.w(TAG, "Optional DG15 read skipped/failed: ${e.message}")
                }
            }
        }

        // If no group produced a card number, the number typed into the config is used instead.
        if (nfcData.cardNumber.isNullOrEmpty()) {
            val docNo = nfcConfig?.documentNumber
            nfcData.cardNumber = docNo
            nfcData.idNumber = docNo
        }

        if (!completedGroups.contains(NfcDataGroup.DG2)) {
            checkConnect()
            EKLog.d(TAG, "Read:dg2In")
            val dg2In =
                service.getInputStream(PassportService.EF_DG2, blockSize)
            val dg2 = DG2File(dg2In)

            val faceInfo = ArrayList<FaceImageInfo>()
            // Face images from every FaceInfo record are collected, but only the first one is
            // encoded.
            for (face in dg2.subRecords.filterIsInstance<FaceInfo>()) {
                faceInfo.addAll(face.faceImageInfos)
            }

            if (faceInfo.isNotEmpty()) {
                val firstFaceInfo = faceInfo.first()
                val imageLength = firstFaceInfo.imageLength
                val dataInputStream = DataInputStream(firstFaceInfo.imageInputStream)
                // readFully reads exactly imageLength bytes and throws if the stream ends early,
                // which fails DG2 and therefore the attempt.
                val buffer = ByteArray(imageLength)
                dataInputStream.readFully(buffer, 0, imageLength)
                val imageBase64 = Base64.encodeToString(buffer, Base64.NO_WRAP)
                // Save base64 for JSON payload
                nfcData.faceImage = imageBase64
                nfcData.face_image = imageBase64
                nfcData.imageFace = imageBase64
            }
            // If no face image was found in the sub-records,
            // extract the raw image bytes directly from the DG2 encoded content
            if (nfcData.faceImage.isNullOrBlank() && dg2.encoded.isNotEmpty()) {
                val jpegBytes = extractJpegBytes(dg2.encoded)
                if (jpegBytes != null) {
                    val base64 = Base64.encodeToString(jpegBytes, Base64.NO_WRAP)
                    nfcData.faceImage = base64
                    nfcData.face_image = base64
                    nfcData.imageFace = base64
                    EKLog.d(
                        TAG,
                        "Extracted faceImage directly from DG2 encoded bytes: ${jpegBytes.size} bytes"
                    )
                }
            }
            nfcData.nfcInfo.dg2 = Base64.encodeToString(dg2.encoded, Base64.NO_WRAP)
            completedGroups.add(NfcDataGroup.DG2)
            fileRead(4)
        }
        // idNumber is forced to match the final cardNumber, and nfcData mirrors nfcInfo so that
        // both serialized fields carry the raw groups.
        nfcData.idNumber = nfcData.cardNumber
        nfcData.nfcData = nfcData.nfcInfo
        return nfcData
    }

    private fun getSodCert(sod: SODFile): String {
        return try {
            val certBytes = sod.docSigningCertificate?.encoded
            if (certBytes != null) {
                encodeCertificatePem(certBytes)
            } else {
                ""
            }
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Walks up to eight causes looking for a lost tag, an I/O error or a ConnectionError. For
     * example, an exception that wraps an IOException counts as recoverable even when its own type
     * is not.
     */
    internal fun isRecoverableNfcException(error: Throwable): Boolean {
        var current: Throwable? = error
        var depth = 0
        // Walk at most 8 levels of the cause chain
        while (current != null && depth++ < 8) {
            if (current is TagLostException || current is IOException ||
                current is NFCFrameworkException.ConnectionError
            ) {
                return true
            }
            val cause = current.cause
            // This stops at a self-referencing cause instead of looping on it.
            if (cause === current) break
            current = cause
        }
        return false
    }

    /**
     * A TagLostException matches both checks, so the retry loop stops at once and goes to
     * waitForFreshTag. A bare SecurityException with no I/O cause is not recoverable, so it ends
     * the session instead.
     */
    internal fun requiresFreshTag(error: Throwable): Boolean {
        var current: Throwable? = error
        var depth = 0
        // Walk at most 8 levels of the cause chain
        while (current != null && depth++ < 8) {
            if (current is TagLostException || current is SecurityException) {
                return true
            }
            val cause = current.cause
            if (cause === current) break
            current = cause
        }
        return false
    }

    /** Wraps the DER certificate in PEM armor and returns the PEM text Base64-encoded. */
    internal fun encodeCertificatePem(certificateDer: ByteArray): String {
        val pem = "-----BEGIN CERTIFICATE-----\n" +
            Base64.encodeToString(certificateDer, Base64.NO_WRAP) +
            "\n-----END CERTIFICATE-----"
        // The output is Base64 of the PEM text, so the body inside it is Base64-encoded twice.
        return Base64.encodeToString(pem.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    }

    /**
     * Returns a suffix of the DG2 bytes that starts at the first image marker found, or null. The
     * checks run in this order: the data already begins with a JPEG or PNG marker, then an
     * embedded JPEG, then a JPEG 2000 codestream, then a JP2 box. Bytes after the image are kept.
     */
    internal fun extractJpegBytes(bytes: ByteArray): ByteArray? {
        // Already starts with a JPEG SOI marker or a PNG signature
        if (bytes.size >= 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() &&
            bytes[2] == 0xFF.toByte() ||
            bytes.size >= 8 && bytes[0] == 0x89.toByte() && bytes[1] == 0x50.toByte() &&
            bytes[2] == 0x4E.toByte()
        ) {
            return bytes
        }
        // Embedded JPEG SOI marker
        for (i in 0 until bytes.size - 3) {
            if (bytes[i] == 0xFF.toByte() && bytes[i + 1] == 0xD8.toByte() &&
                bytes[i + 2] == 0xFF.toByte()
            ) {
                return bytes.copyOfRange(i, bytes.size)
            }
        }
        // Embedded JPEG 2000 codestream (SOC + SIZ markers)
        for (i in 0 until bytes.size - 4) {
            if (bytes[i] == 0xFF.toByte() && bytes[i + 1] == 0x4F.toByte() &&
                bytes[i + 2] == 0xFF.toByte() && bytes[i + 3] == 0x51.toByte()
            ) {
                return bytes.copyOfRange(i, bytes.size)
            }
        }
        // Embedded JP2 signature box
        val jp2Signature = byteArrayOf(0, 0, 0, 0x0C, 0x6A, 0x50, 0x20, 0x20)
        var i = 0
        // A byte-by-byte scan that moves one position forward on the first mismatch and returns at
        // the first full match.
        outer@ while (i < bytes.size - jp2Signature.size) {
            for (j in jp2Signature.indices) {
                if (bytes[i + j] != jp2Signature[j]) {
                    i++
                    continue@outer
                }
            }
            return bytes.copyOfRange(i, bytes.size)
        }
        return null
    }

    /**
     * These constants tune the two-attempt read in handleTag: the attempt count, per-attempt
     * timeouts, the retry block size and the pause between attempts.
     */
    private companion object {
        const val MAX_READ_ATTEMPTS = 2
        const val INITIAL_TRANSCEIVE_TIMEOUT_MS = 8000
        const val RETRY_TRANSCEIVE_TIMEOUT_MS = 10000
        const val RETRY_BLOCK_SIZE = 96
        const val RETRY_SETTLE_DELAY_MS = 300L
    }
}
