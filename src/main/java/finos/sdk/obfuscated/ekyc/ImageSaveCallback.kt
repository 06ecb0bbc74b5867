/*
 * Handles the end of a CameraX still capture for the card screen. On success it runs the saved
 * file through SdkImageProcessor in OCR mode, then posts to the fragment's handler to move the
 * fragment to Uploading and hand the file to photoCallback. On failure it deletes the output,
 * returns the fragment to Good and reports a CAPTURE_FAILED error. It shares photoFile, the
 * handler, the capture state and the callbacks with CardCaptureFragment, and it deletes files it
 * can no longer hand over.
 */
package finos.sdk.obfuscated.ekyc

import android.content.Context
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.utils.EKLog
import finos.sdk.core.utils.FileUtils
import finos.sdk.ekyc.R
import finos.sdk.ekyc.core.camera.define.SdkCameraMode
import finos.sdk.ekyc.sdkui.ui.finos.design.ThemeColors
import java.io.File

internal class ImageSaveCallback(
    private val outputFile: File,
    private val appContext: Context,
    private val targetWidth: Int,
    private val targetHeight: Int,
    private val fragment: CardCaptureFragment
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(results: ImageCapture.OutputFileResults) {
        // If processing returns null or throws, the unprocessed output file is still delivered, so
        // a processing error does not lose the capture.
        val resultFile = try {
            SdkImageProcessor.processImageFile(
                imageFile = outputFile,
                context = appContext,
                mode = SdkCameraMode.OCR,
                isFrontCamera = false,
                viewWidth = targetWidth,
                viewHeight = targetHeight,
                composeOverlayOffsetX = 0f,
                composeOverlayOffsetY = 0f,
                composeOverlayWidthFraction = 0f,
                composeOverlayHeightFraction = 0f
            ) ?: outputFile
        } catch (e: Exception) {
            EKLog.e("EKCaptureFragment", "Error processing OCR image: ${e.message}", e)
            outputFile
        }
        
        // Clean up original file if processing created a new one
        if (resultFile != outputFile) {
            FileUtils.deleteSafely(outputFile)
            fragment.photoFile = resultFile
        }
        
        // UI state and callbacks are touched only inside this post, after checking isAdded,
        // because the fragment may have been detached in the meantime.
        fragment.mainHandler.post {
            if (!fragment.isAdded) {
                // Fragment no longer attached — don't leak the file
                FileUtils.deleteSafely(resultFile)
                return@post
            }
            // Stay in Uploading while the captured file is handed to the callback
            fragment.setState(CaptureState.Uploading)
            // photoFile is cleared before the callback runs, so ownership of the file passes to
            // the callback.
            fragment.photoFile = null
            fragment.photoCallback?.invoke(resultFile)
        }
    }
    
    override fun onError(exc: ImageCaptureException) {
        EKLog.e("EKCaptureFragment", "Camera capture failed: ${exc.message}", exc)
        FileUtils.deleteSafely(outputFile)
        fragment.photoFile = null
        fragment.mainHandler.post {
            if (!fragment.isAdded) return@post
            // Restore UI state so capture can be retried
            fragment.setState(CaptureState.Good)
            fragment.errorCallback?.invoke(
                EKYCErrorResult.createCustom(
                    code = "CAPTURE_FAILED",
                    message = exc.message ?: ThemeColors.getThemeString(fragment.requireContext(), R.string.ek_camera_error)
                )
            )
        }
    }
}
