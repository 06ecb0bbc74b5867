/*
 * Reads a passport chip over NFC with a BAC key, making at most two passes on one tag and resuming
 * from read state kept on the view model. Each pass checks that the scan is still current, then
 * connects, starts the passport service and reads into the shared data and group set. Success or
 * failure is reported only when finishScanAndClose accepts this token, and the stored read state
 * is reset at the same time. Recoverable errors hand over to waitForFreshTag instead. Cancellation
 * is always rethrown.
 */
package finos.sdk.obfuscated.ekyc

import android.nfc.Tag

import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.model.response.nfc.NFCData
import finos.sdk.core.model.sdk.config.NfcConfig
import finos.sdk.core.utils.EKLog
import finos.sdk.nfc.SDKNfcViewModel
import finos.sdk.nfc.exception.NFCFrameworkException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

import org.jmrtd.BACKey
import org.jmrtd.PassportService

internal class NfcReadLoop(
    private val viewModel: SDKNfcViewModel,
    private val scanToken: Long,
    private val tag: Tag,
    private val bacKey: BACKey,
    private val config: NfcConfig,
    private val onDataRead: ((NFCData?) -> Unit)?,
    private val errorCallback: (EKYCErrorEvent, String) -> Unit,
) {
    suspend fun run() {
        val initialState = viewModel.scanReadState
        val persistedNfcData: NFCData = initialState.nfcData
        // The same data object and group set are passed to every pass, so a retry or a later tag
        // starts from what earlier reads stored.
        val readGroups: MutableSet<NfcDataGroup> = initialState.completedGroups
        var readAttempt = 0
        var lastEx: Exception? = null

        try {
            while (readAttempt < 2) {
                // Stops when a newer scan has changed the generation, the view model is cancelled
                // or scanning is inactive. The exception is rethrown by the outer catch, and the
                // finally block still runs.
                if (scanToken != viewModel.scanGeneration.get() ||
                    viewModel.isCancelled ||
                    !viewModel.scanActive.get()
                ) {
                    throw CancellationException("NFC scan cancelled")
                }

                // The retry pass uses a longer timeout and smaller read blocks
                val isConservativePass = readAttempt > 0
                // Example: attempt 0 uses 8,000 ms and the default block size, and attempt 1 uses
                // 10,000 ms and 96-byte blocks.
                val perTagReadTimeoutMs = if (isConservativePass) 10_000 else 8_000

                viewModel.prepareTagConnection(
                    tag,
                    perTagReadTimeoutMs,
                    scanToken,
                )

                val currentReadMaxBytes = if (isConservativePass) 96 else PassportService.DEFAULT_MAX_BLOCKSIZE

                try {
                    // compareAndSet yields true only for the call that flips the flag from false
                    // to true, so later passes pass false.
                    viewModel.initServiceReadNfc(
                        currentReadMaxBytes,
                        viewModel.hasNotifiedReadStart.compareAndSet(false, true),
                        scanToken,
                        bacKey,
                    )

                    viewModel.readNfcData(
                        config,
                        persistedNfcData,
                        readGroups,
                        currentReadMaxBytes,
                    )

                    // When finishScanAndClose returns false for this token, nothing is delivered
                    // and the state is not reset, yet the loop still returns.
                    if (viewModel.finishScanAndClose(scanToken)) {
                        viewModel.scanReadState = ScanReadState()
                        onDataRead?.invoke(persistedNfcData)
                    }
                    return
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    lastEx = e
                    // Ends the loop without resetting the stored read state, so the next tag can
                    // continue from the groups already read.
                    if (viewModel.requiresFreshTag(e)) {
                        viewModel.waitForFreshTag(e, scanToken)
                        return
                    }
                    // Only attempt 0 can retry this way: it closes the connection, waits 300 ms
                    // and runs one more pass. A failure on attempt 1 goes to the outer catch.
                    if (readAttempt + 1 < 2 && viewModel.isRecoverableNfcException(e)) {
                        EKLog.w(
                            viewModel.TAG,
                            "Transient NFC read failure (${e.javaClass.simpleName}); retrying with smaller blocks",
                        )
                        viewModel.closeIfCurrent(scanToken)
                        delay(300)
                        readAttempt++
                    } else {
                        throw e
                    }
                }
            }
            throw lastEx ?: NFCFrameworkException.ConnectionError()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A recoverable error from the last pass also waits for a fresh tag instead of
            // reporting failure.
            if (viewModel.isRecoverableNfcException(e)) {
                viewModel.waitForFreshTag(e, scanToken)
                return
            }
            if (viewModel.finishScanAndClose(scanToken)) {
                viewModel.scanReadState = ScanReadState()
                viewModel.handleNfcException(e, errorCallback)
            }
        } finally {
            // Runs on every exit, including the early returns and rethrown cancellation.
            viewModel.closeIfCurrent(scanToken)
        }
    }
}
