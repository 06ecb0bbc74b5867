/*
 * Runs the model's NFC read-start callback if one is set, and otherwise returns null.
 */
package finos.sdk.obfuscated.ekyc

import finos.sdk.nfc.SDKNfcViewModel

internal fun notifyScanStart(model: SDKNfcViewModel): Unit? =
    model.onReadNFCStart?.invoke()
