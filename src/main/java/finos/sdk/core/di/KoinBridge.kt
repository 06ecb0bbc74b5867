package finos.sdk.core.di

import android.content.Context
import android.provider.Settings
import finos.sdk.core.constant.SDKFinOS
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.interpreter.ErrorResponseParser
import finos.sdk.core.result.SDKResult
import finos.sdk.core.service.android.SDKEkycService
import finos.sdk.core.service.android.SdkInitRequest
import finos.sdk.core.utils.EKLog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import org.koin.core.context.GlobalContext

/**
 * Session state shared by the SDK and its Koin graph. The token is kept here, not in Koin,
 * because a host may hand it over before Koin is started.
 */
object KoinBridge {

    private const val TAG = "KoinBridge"

    /** "hạn 60000ms": the deadline of sdk/init. */
    private const val SESSION_START_TIMEOUT_MS = 60_000L

    /** Lifetime used when sdk/init gives none, as for FinOSeKYC.setSessionToken. */
    private const val DEFAULT_EXPIRES_IN_SECONDS = 900L

    private var sessionToken: String? = null
    private var expiresAtMillis = 0L

    /** Keeps [sessionToken] for [expiresInSeconds]; later requests carry it. */
    fun setSessionToken(sessionToken: String, expiresInSeconds: Long) {
        synchronized(this) {
            this.sessionToken = sessionToken
            expiresAtMillis = System.currentTimeMillis() + expiresInSeconds * 1000L
        }
    }

    /** The held token, or null when there is none or it has expired. */
    internal fun currentSessionToken(): String? = synchronized(this) {
        sessionToken?.takeIf { it.isNotBlank() && System.currentTimeMillis() < expiresAtMillis }
    }

    /**
     * Makes sure a session is held, calling sdk/init when none is. Returns null when a session
     * is ready, otherwise the failure: SDK_START_ERROR for a missing app key, no SDK Koin or a
     * refused start, SDK_NETWORK_ERROR when the backend could not be reached in time.
     */
    suspend fun startEkycSessionCatching(): EKYCErrorResult? {
        if (currentSessionToken() != null) return null
        val appKey = SDKFinOS.ekycConfigSDK.appKey?.appKey.orEmpty()
        if (appKey.isBlank()) return EKYCErrorResult.SDK_START_ERROR
        return try {
            val koin = GlobalContext.getOrNull() ?: return EKYCErrorResult.SDK_START_ERROR
            val service = koin.getOrNull<SDKEkycService>() ?: return EKYCErrorResult.SDK_START_ERROR
            val context = koin.getOrNull<Context>()
            val request = SdkInitRequest(
                appKey = appKey,
                transactionId = SDKFinOS.resolveTransactionId(null),
                deviceId = context?.let {
                    Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID)
                }.orEmpty(),
                language = SDKFinOS.ekycConfigSDK.optionConfig?.language,
            )
            when (val result = withTimeout(SESSION_START_TIMEOUT_MS) { service.initSession(request) }) {
                is SDKResult.Success -> {
                    val data = result.data.data
                    val token = data?.sessionToken
                    if (token.isNullOrBlank()) {
                        EKYCErrorResult.SDK_START_ERROR.withContext(message = "sdk/init returned no session token")
                    } else {
                        setSessionToken(token, data.expiresIn ?: DEFAULT_EXPIRES_IN_SECONDS)
                        null
                    }
                }
                is SDKResult.Error -> EKYCErrorResult.SDK_START_ERROR.withContext(
                    statusCode = result.statusCode,
                    responseBody = ErrorResponseParser.truncateRaw(result.rawBody),
                )
                is SDKResult.Exception -> EKYCErrorResult.SDK_NETWORK_ERROR.withContext(message = result.message)
            }
        } catch (e: TimeoutCancellationException) {
            EKLog.e(TAG, "sdk/init timed out", e)
            EKYCErrorResult.SDK_NETWORK_ERROR.withContext(message = e.message)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            EKLog.e(TAG, "sdk/init failed: ${e.message}", e)
            EKYCErrorResult.SDK_NETWORK_ERROR.withContext(message = e.message)
        }
    }
}
