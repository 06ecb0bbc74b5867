package finos.sdk.obfuscated.ekyc

import finos.sdk.core.model.response.nfc.NFCData

/**
 * What a scan session has read so far, kept across retries and fresh taps; a new session starts empty.
 */
class ScanReadState(
    val nfcData: NFCData = NFCData(),
    val completedGroups: MutableSet<NfcDataGroup> = mutableSetOf(),
)
