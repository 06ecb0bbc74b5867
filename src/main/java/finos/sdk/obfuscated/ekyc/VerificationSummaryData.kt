package finos.sdk.obfuscated.ekyc

import android.graphics.Bitmap

/**
 * Any of the four bitmaps may be null; ocrVerified and nfcVerified mark which sections apply.
 */
data class VerificationSummaryData(
    val ocrFields: List<Triple<String, String, Boolean>>,
    val nfcFields: List<Triple<String, String, Boolean>>,
    val frontImage: Bitmap?,
    val backImage: Bitmap?,
    val nfcPortraitImage: Bitmap?,
    val selfieImage: Bitmap?,
    val ocrVerified: Boolean,
    val nfcVerified: Boolean,
    val nfcChip: NfcChipStatus
)
