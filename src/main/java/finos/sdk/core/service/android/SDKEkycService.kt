/*
 * Declares the backend calls the SDK makes; OkHttpEkycService sends each to an sdk/ path under the
 * configured base URL. Image calls take prepared MultipartBody parts and RequestBody fields, while
 * the others take request models sent as JSON. The caller gives the request id for OCR, liveness
 * and compare; the other calls get a random one.
 */
package finos.sdk.core.service.android

import finos.sdk.core.model.request.AuditNfcRequest
import finos.sdk.core.model.request.CheckC06Request
import finos.sdk.core.model.response.CheckC06Response
import finos.sdk.core.model.response.CheckFaceResponse
import finos.sdk.core.model.response.CheckOcrResponse
import finos.sdk.core.model.response.SDKListTransactionResponse
import finos.sdk.core.model.response.SubmitLivenessResponse
import finos.sdk.core.result.SDKResult
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * The eKYC backend. Every call carries the app key, the transaction id, a request id and, once
 * a session is held, the session token; answers come back as [SDKResult].
 */
interface SDKEkycService {

    /** sdk/init: starts a session for the app key and returns its token. */
    suspend fun initSession(request: SdkInitRequest): SDKResult<SdkInitResponse>

    /** OCR of one card side ("front" / "back") from a photo. */
    suspend fun ocrCheck(
        transactionTraceId: String,
        requestId: String,
        image: MultipartBody.Part,
        side: RequestBody,
    ): SDKResult<CheckOcrResponse>

    /**
     * Active liveness result: the pass field and the selfie, posted to sdk/liveness/active.
     */
    suspend fun livenessActiveCheck(
        transactionTraceId: String,
        requestId: String,
        pass: RequestBody,
        selfie: MultipartBody.Part,
    ): SDKResult<SubmitLivenessResponse>

    /** Compares the selfie with the face on the ID photo. */
    suspend fun compareCheck(
        transactionTraceId: String,
        requestId: String,
        selfie: MultipartBody.Part,
        id: MultipartBody.Part,
    ): SDKResult<CheckFaceResponse>

    /**
     * C06 check of chip data, sent as JSON to sdk/c06/check.
     */
    suspend fun c06Check(transactionTraceId: String, request: CheckC06Request): SDKResult<CheckC06Response>

    /** Audit of an NFC read, under the request's own transaction id. */
    suspend fun auditNfc(request: AuditNfcRequest): SDKResult<Unit>

    /** Audit of an NFC read, under [transactionTraceId]. */
    suspend fun nfcCheck(transactionTraceId: String, request: AuditNfcRequest): SDKResult<Unit>

    /** The records kept for a transaction. */
    suspend fun getTransactionHistory(transactionId: String): SDKResult<SDKListTransactionResponse>
}
