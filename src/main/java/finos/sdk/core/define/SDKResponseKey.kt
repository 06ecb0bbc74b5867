package finos.sdk.core.define

/** Document-type keys of the OCR response (`details[].type`). */
object SDKResponseKey {
    private val FRONT_DOCUMENT_TYPES = setOf("cccd_chip_front", "cc24_front")
    private val BACK_DOCUMENT_TYPES = setOf("cccd_chip_back", "cc24_back")

    fun isFrontDocumentType(docType: String): Boolean = docType in FRONT_DOCUMENT_TYPES

    fun isBackDocumentType(docType: String): Boolean = docType in BACK_DOCUMENT_TYPES
}
