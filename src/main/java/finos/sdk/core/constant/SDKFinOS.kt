package finos.sdk.core.constant

import finos.sdk.core.model.sdk.config.EKYCConfigSDK
import java.util.UUID

/**
 * Process-wide SDK state: the stored configuration, the environment and the session's
 * transaction and request ids.
 */
object SDKFinOS {

    /** The stored configuration; changed only through [updateConfig]. */
    @Volatile
    var ekycConfigSDK: EKYCConfigSDK = EKYCConfigSDK()
        private set

    @Volatile
    var sdkEnv: SDKEnv = SDKEnv.TEST

    @Volatile
    private var transactionId: String? = null

    @Volatile
    private var requestId: String? = null

    /** Sets the environment and returns it. */
    fun setEnv(env: SDKEnv): SDKEnv {
        sdkEnv = env
        return sdkEnv
    }

    /**
     * Merges [config] into the stored configuration: each value set in [config] replaces the
     * stored one, and a missing value keeps it. The app key is replaced only by a non-blank key,
     * so a key stored earlier survives a later config that has none.
     */
    @Synchronized
    fun updateConfig(config: EKYCConfigSDK) {
        val old = ekycConfigSDK
        ekycConfigSDK = EKYCConfigSDK(
            appKey = config.appKey?.takeIf { it.appKey.isNotBlank() } ?: old.appKey,
            flow = config.flow ?: old.flow,
            compulsoryFlow = config.compulsoryFlow ?: old.compulsoryFlow,
            optionConfig = config.optionConfig ?: old.optionConfig,
            livenessConfig = config.livenessConfig ?: old.livenessConfig,
            ocrConfig = config.ocrConfig ?: old.ocrConfig,
            nfcConfig = config.nfcConfig ?: old.nfcConfig,
            c06Config = config.c06Config ?: old.c06Config,
            faceServiceConfig = config.faceServiceConfig ?: old.faceServiceConfig,
            styleConfig = config.styleConfig ?: old.styleConfig,
            appIDType = config.appIDType ?: old.appIDType,
        )
    }

    /**
     * Stores [transactionId] when it is not blank; null or blank starts a new id.
     * Returns the stored id.
     */
    @Synchronized
    fun setTransactionId(transactionId: String?): String {
        val id = transactionId?.takeIf { it.isNotBlank() } ?: newId()
        this.transactionId = id
        return id
    }

    /** Makes sure a transaction id exists; keeps the current one when set. */
    @Synchronized
    fun initDefaultTransactionId(): String =
        transactionId?.takeIf { it.isNotBlank() } ?: setTransactionId(null)

    /** The given id when not blank, else the session's id (created when none exists). */
    fun resolveTransactionId(transactionId: String?): String =
        transactionId?.takeIf { it.isNotBlank() } ?: initDefaultTransactionId()

    /** The session's request id, created on first use. */
    @Synchronized
    fun getOrCreateRequestId(): String =
        requestId ?: newId().also { requestId = it }

    /** Drops the session's transaction and request ids. */
    @Synchronized
    fun resetSession() {
        transactionId = null
        requestId = null
    }

    private fun newId(): String = UUID.randomUUID().toString()
}
