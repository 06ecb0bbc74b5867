package finos.sdk.core.model.response.nfc

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Data read from the chip: the decoded holder fields and, in [nfcInfo], the raw data groups
 * (base64). The face image is stored under three names for the readers of each.
 */
@Keep
@Serializable
data class NFCData(
    var nfcInfo: NfcInfo = NfcInfo(),
    @SerialName("nfc_data")
    var nfcData: NfcInfo? = null,
    var cardNumber: String? = null,
    var idNumber: String? = null,
    var name: String? = null,
    var dateOfBirth: String? = null,
    var sex: String? = null,
    var nationality: String? = null,
    var expiredDate: String? = null,
    var hometown: String? = null,
    var address: String? = null,
    var character: String? = null,
    var issueDate: String? = null,
    var nation: String? = null,
    var religion: String? = null,
    var motherName: String? = null,
    var fatherName: String? = null,
    var partnerName: String? = null,
    var previousNumber: String? = null,
    var mrz: String? = null,
    var faceImage: String? = null,
    var face_image: String? = null,
    var imageFace: String? = null,
    var signature: String? = null,
    var certificate: String? = null,
) {
    /** The raw data groups of the chip, base64. */
    @Keep
    @Serializable
    data class NfcInfo(
        var com: String? = null,
        var sod: String? = null,
        var dg1: String? = null,
        var dg2: String? = null,
        var dg13: String? = null,
        var dg14: String? = null,
        var dg15: String? = null,
    )

    /** The first face image that is set, under any of its names. */
    val effectiveFaceImage: String?
        get() = listOf(faceImage, imageFace, face_image).firstOrNull { !it.isNullOrBlank() }

    /** The chip's SOD. */
    val sod: String?
        get() = nfcInfo.sod ?: nfcData?.sod
}
