/*
 * Sends each backend call over OkHttp and turns the answer into an SDKResult. Each public method
 * hands execute four things: a serializer, the transaction id, an optional request id and a lambda
 * that builds the request from a path resolver. execute resolves the base URL, adds the shared
 * headers and waits on send, which bridges OkHttp's callback into the coroutine. JSON bodies are
 * encoded with the injected Json, and images go as multipart/form-data. The config, URL and token
 * are read again on every call.
 */
package finos.sdk.core.service.android

import android.util.Log
import finos.sdk.core.constant.GeneratedDevConfig
import finos.sdk.core.constant.SDKFinOS
import finos.sdk.core.di.KoinBridge
import finos.sdk.core.model.request.AuditNfcRequest
import finos.sdk.core.model.request.CheckC06Request
import finos.sdk.core.model.response.CheckC06Response
import finos.sdk.core.model.response.CheckFaceResponse
import finos.sdk.core.model.response.CheckOcrResponse
import finos.sdk.core.model.response.SDKListTransactionResponse
import finos.sdk.core.model.response.SubmitLivenessResponse
import finos.sdk.core.result.SDKResult
import finos.sdk.core.utils.EKLog
import java.io.IOException
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * [SDKEkycService] over OkHttp. [baseUrl] is read on every call, so a change of env or of the
 * host's setting applies to the next request; null means no backend is set for the env.
 */
internal class OkHttpEkycService(
    private val client: OkHttpClient,
    private val json: Json,
    private val baseUrl: () -> String?,
) : SDKEkycService {

    /**
     * Uses the request's own transaction id and a random request id. The request model is the JSON
     * body.
     */
    override suspend fun initSession(request: SdkInitRequest): SDKResult<SdkInitResponse> =
        execute(SdkInitResponse.serializer(), request.transactionId, null) { url ->
            post(url("sdk/init"), json.encodeToString(SdkInitRequest.serializer(), request).toRequestBody(JSON))
        }

    /**
     * The image part comes first, then a "side" form field holding the given body.
     */
    override suspend fun ocrCheck(
        transactionTraceId: String,
        requestId: String,
        image: MultipartBody.Part,
        side: RequestBody,
    ): SDKResult<CheckOcrResponse> =
        execute(CheckOcrResponse.serializer(), transactionTraceId, requestId) { url ->
            post(url("sdk/ocr"), multipart { addPart(image).addFormDataPart("side", null, side) })
        }

    /**
     * The "pass" form field is sent before the selfie part. The caller supplies the X-Request-Id
     * value.
     */
    override suspend fun livenessActiveCheck(
        transactionTraceId: String,
        requestId: String,
        pass: RequestBody,
        selfie: MultipartBody.Part,
    ): SDKResult<SubmitLivenessResponse> =
        execute(SubmitLivenessResponse.serializer(), transactionTraceId, requestId) { url ->
            post(url("sdk/liveness/active"), multipart { addFormDataPart("pass", null, pass).addPart(selfie) })
        }

    /**
     * The selfie part is sent first, then the ID part. Their form names come from the parts as the
     * caller built them.
     */
    override suspend fun compareCheck(
        transactionTraceId: String,
        requestId: String,
        selfie: MultipartBody.Part,
        id: MultipartBody.Part,
    ): SDKResult<CheckFaceResponse> =
        execute(CheckFaceResponse.serializer(), transactionTraceId, requestId) { url ->
            post(url("sdk/face/compare"), multipart { addPart(selfie).addPart(id) })
        }

    /**
     * No request id is passed, so execute makes a random one.
     */
    override suspend fun c06Check(
        transactionTraceId: String,
        request: CheckC06Request,
    ): SDKResult<CheckC06Response> =
        execute(CheckC06Response.serializer(), transactionTraceId, null) { url ->
            post(url("sdk/c06/check"), json.encodeToString(CheckC06Request.serializer(), request).toRequestBody(JSON))
        }

    /**
     * Uses the id that SDKFinOS.resolveTransactionId returns for the request's transaction id,
     * then sends the same audit as nfcCheck.
     */
    override suspend fun auditNfc(request: AuditNfcRequest): SDKResult<Unit> =
        nfcCheck(SDKFinOS.resolveTransactionId(request.transactionId), request)

    /**
     * A null serializer makes any 2xx answer Success(Unit) without decoding the body.
     */
    override suspend fun nfcCheck(transactionTraceId: String, request: AuditNfcRequest): SDKResult<Unit> =
        execute(null, transactionTraceId, null) { url ->
            post(url("sdk/nfc/audit"), json.encodeToString(AuditNfcRequest.serializer(), request).toRequestBody(JSON))
        }

    /**
     * Sends GET sdk/transactions?transactionId=...&detail=false. The id is also sent in the
     * transaction header. addQueryParameter encodes the value, so an id containing '&' stays one
     * parameter.
     */
    override suspend fun getTransactionHistory(transactionId: String): SDKResult<SDKListTransactionResponse> =
        execute(SDKListTransactionResponse.serializer(), transactionId, null) { url ->
            val target = url("sdk/transactions").newBuilder()
                .addQueryParameter("transactionId", transactionId)
                .addQueryParameter("detail", "false")
                .build()
            Request.Builder().url(target).get()
        }

    private fun post(url: HttpUrl, body: RequestBody): Request.Builder = Request.Builder().url(url).post(body)

    /**
     * Builds a multipart/form-data body from the parts the caller adds, in the order they are
     * added.
     */
    private fun multipart(parts: MultipartBody.Builder.() -> MultipartBody.Builder): RequestBody =
        MultipartBody.Builder().setType(MultipartBody.FORM).parts().build()

    /**
     * Sends the request that [build] makes (given a resolver from path to URL) with the common
     * headers. A 2xx answer is decoded with [serializer] (null: the body is not read), any other
     * status becomes [SDKResult.Error], a failure to send or decode [SDKResult.Exception].
     */
    @Suppress("UNCHECKED_CAST")
    private suspend fun <T> execute(
        serializer: KSerializer<T>?,
        transactionId: String,
        requestId: String?,
        build: ((String) -> HttpUrl) -> Request.Builder,
    ): SDKResult<T> {
        // Everything up to decoding is inside one try. A missing URL, a bad path, a network error
        // or bad JSON all end as SDKResult.Exception.
        return try {
            // A null or blank base URL fails here, before any request is built.
            val base = baseUrl()?.takeIf { it.isNotBlank() }?.toHttpUrl()
                ?: throw IllegalStateException("No backend URL is set for env ${SDKFinOS.sdkEnv}")
            val builder = build { path -> base.resolve(path) ?: throw IllegalArgumentException("Bad path $path") }
            // header() replaces any value already set for a name. The app key is sent as an empty
            // string when none is configured, and the language falls back to "vi".
            builder
                .header(HEADER_APP_KEY, SDKFinOS.ekycConfigSDK.appKey?.appKey.orEmpty())
                .header(HEADER_TRANSACTION_ID, transactionId)
                .header(HEADER_REQUEST_ID, requestId ?: UUID.randomUUID().toString())
                .header(HEADER_LANGUAGE, SDKFinOS.ekycConfigSDK.optionConfig?.language ?: DEFAULT_LANGUAGE)
            // Authorization is added only while KoinBridge returns a token.
            KoinBridge.currentSessionToken()?.let { builder.header(HEADER_AUTHORIZATION, "Bearer $it") }
            val request = builder.build()
            // Suspends until OkHttp answers, by which point the body is already read as text.
            val (code, body) = send(request)
            // Shown whatever the debug logging setting, as setNetworkLoggingEnabled promises.
            if (GeneratedDevConfig.enableNetworkLogging) {
                Log.i(TAG, "${request.method} ${request.url.encodedPath} -> $code $body")
            }
            when {
                // Example: a 404 with an empty body becomes Error(404, null).
                code !in 200..299 -> SDKResult.Error(code, body.ifEmpty { null })
                // Reached only when the caller passed a null serializer, as the NFC calls do with
                // T = Unit.
                serializer == null -> SDKResult.Success(Unit as T)
                else -> SDKResult.Success(json.decodeFromString(serializer, body))
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the caller's coroutine stays a cancellation instead of
            // being reported as a failed request.
            throw e
        } catch (e: Exception) {
            EKLog.e(TAG, "Request failed: ${e.message}", e)
            SDKResult.Exception(e)
        }
    }

    /** The status and body text of the answer; cancelling the coroutine cancels the call. */
    private suspend fun send(request: Request): Pair<Int, String> =
        suspendCancellableCoroutine { continuation ->
            val call = client.newCall(request)
            // Cancelling the coroutine cancels the OkHttp call. A resume that then arrives on the
            // cancelled continuation is ignored.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    val answer = try {
                        // use closes the response even when reading fails. A missing body reads as
                        // an empty string.
                        response.use { it.code to it.body?.string().orEmpty() }
                    } catch (e: IOException) {
                        continuation.resumeWithException(e)
                        // Returning here keeps the continuation from being resumed twice.
                        return
                    }
                    continuation.resume(answer)
                }
            })
        }

    /**
     * Header names and defaults shared by every call.
     */
    private companion object {
        const val TAG = "SDKEkycService"
        const val HEADER_APP_KEY = "X-App-Key"
        const val HEADER_TRANSACTION_ID = "X-Transaction-Id"
        const val HEADER_REQUEST_ID = "X-Request-Id"
        const val HEADER_LANGUAGE = "Accept-Language"
        const val HEADER_AUTHORIZATION = "Authorization"
        const val DEFAULT_LANGUAGE = "vi"
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
