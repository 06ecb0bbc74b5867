package finos.sdk.core.model.request

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Audit record of a chip read, sent after every read; [status] is "200" or "500". */
@Keep
@Serializable
data class AuditNfcRequest(
    val deviceId: String? = null,
    val idNumber: String? = null,
    val name: String? = null,
    val dateOfBirth: String? = null,
    val sex: String? = null,
    val nationality: String? = null,
    val nation: String? = null,
    val religion: String? = null,
    val hometown: String? = null,
    val fullAddress: String? = null,
    val character: String? = null,
    val issueDate: String? = null,
    val expiredDate: String? = null,
    val fatherName: String? = null,
    val motherName: String? = null,
    val partnerName: String? = null,
    val oldIdNumber: String? = null,
    val imageFace: String? = null,
    val mrz: String? = null,
    @SerialName("sdkStatus")
    val status: String? = null,
    val transactionId: String? = null,
    val sod: String? = null,
    val com: String? = null,
    val dg1: String? = null,
    val dg2: String? = null,
    val dg13: String? = null,
    val dg14: String? = null,
    val dg15: String? = null,
)

/** An audit record with every field empty. */
fun emptyAuditFields(): AuditNfcRequest = AuditNfcRequest(
    deviceId = "", idNumber = "", name = "", dateOfBirth = "", sex = "", nationality = "",
    nation = "", religion = "", hometown = "", fullAddress = "", character = "", issueDate = "",
    expiredDate = "", fatherName = "", motherName = "", partnerName = "", oldIdNumber = "",
    imageFace = "", mrz = "", status = "", transactionId = "", sod = "", com = "", dg1 = "",
    dg2 = "", dg13 = "", dg14 = "", dg15 = "",
)
