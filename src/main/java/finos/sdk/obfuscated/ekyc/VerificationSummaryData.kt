package finos.sdk.obfuscated.ekyc

import android.graphics.Bitmap

/**
 * Any of the four bitmaps may be null; hasOcr and hasNfc mark which sections apply.
 */
internal data class VerificationSummaryData(
    val ocrFields: List<FieldData>,
    val nfcFields: List<FieldData>,
    val frontImage: Bitmap?,
    val backImage: Bitmap?,
    val nfcPortraitImage: Bitmap?,
    val selfieImage: Bitmap?,
    val hasOcr: Boolean,
    val hasNfc: Boolean,
    val nfcChip: NfcChipStatus
)
