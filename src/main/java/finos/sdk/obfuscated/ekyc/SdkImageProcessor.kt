/*
 * Crops, rotates, downscales and re-encodes a captured JPEG in place, so the file passed to
 * processImageFile is overwritten with the result. processImageFile drives the pipeline. It
 * derives the overlay fractions, then reads the EXIF orientation, the raw bounds and the sensor
 * orientation to pick a rotation. It asks computeCropRect for a rectangle in sensor space, then
 * passes the bitmap through decodeRegion, rotateBitmap, scaleBitmap and compressToFile in that
 * order. Several helpers may return their input unchanged, so callers compare identities before
 * recycling, and failures, including out-of-memory, end in a logged null.
 */
package finos.sdk.obfuscated.ekyc

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Matrix
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build

import androidx.exifinterface.media.ExifInterface

import finos.sdk.core.image.SDKImageAspect
import finos.sdk.core.image.SDKImageCaptureMode
import finos.sdk.core.image.SDKImageProcessingPlan
import finos.sdk.core.image.SDKImageRect
import finos.sdk.core.image.SDKImageSize
import finos.sdk.core.utils.EKLog
import finos.sdk.ekyc.core.camera.define.SdkCameraMode

import java.io.File
import java.io.FileOutputStream

object SdkImageProcessor {

  /**
   * compressToFile re-encodes at quality 80 only when adaptive recompression is allowed, the first
   * file is larger than this many bytes and the first quality was above 80.
   */
  private const val ADAPTIVE_RECOMPRESSION_BYTES = 921_600L
  private const val ADAPTIVE_RECOMPRESSION_QUALITY = 80

  fun processImageFile(
      imageFile: File,
      context: Context,
      mode: SdkCameraMode,
      isFrontCamera: Boolean,
      viewWidth: Int,
      viewHeight: Int,
      composeOverlayOffsetX: Float,
      composeOverlayOffsetY: Float,
      composeOverlayWidthFraction: Float,
      composeOverlayHeightFraction: Float,
  ): File? {
    // A missing file gives null before any decoding or logging.
    if (!imageFile.exists()) return null
    val spec = SDKImageProcessingPlan.spec(mode.toImageCaptureMode())

    return try {
      var oX = composeOverlayOffsetX
      var oY = composeOverlayOffsetY
      var wF = composeOverlayWidthFraction
      var hF = composeOverlayHeightFraction

      // Both fractions at zero mean no overlay was supplied, so OCR gets a default card frame and
      // other modes use the whole frame. Example for OCR with a 1000x2000 view: wF = 0.82, hF =
      // (820 / 1.586) / 2000 ≈ 0.2585, oX = 180 / 2000 = 0.09, oY = (2000 - 517.0) / 4000 ≈
      // 0.3707.
      if (wF == 0f && hF == 0f) {
        if (mode == SdkCameraMode.OCR && viewWidth > 0 && viewHeight > 0) {
          // Centred frame 82% of the view width with a width/height ratio of 1.586
          val vW = viewWidth.toFloat()
          val vH = viewHeight.toFloat()
          wF = (vW * 0.82f) / vW
          hF = ((vW * 0.82f) / 1.586f) / vH
          oX = (vW - vW * 0.82f) / (vW * 2f)
          oY = (vH - (vW * 0.82f) / 1.586f) / (vH * 2f)
        } else {
          wF = 1.0f
          hF = 1.0f
        }
      }

      // Unreadable or absent EXIF falls back to undefined, which the rotation choice below treats
      // like any tag other than 180.
      val exifOrientation =
          try {
            val exifInterface = ExifInterface(imageFile.absolutePath)
            exifInterface.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED,
            )
          } catch (_: Exception) {
            ExifInterface.ORIENTATION_UNDEFINED
          }

      // Reads only the stored pixel size without allocating pixels, so these bounds ignore the
      // EXIF orientation.
      val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      BitmapFactory.decodeFile(imageFile.absolutePath, options)
      val rawW = options.outWidth
      val rawH = options.outHeight
      val isRawLandscape = rawW > rawH

      val sensorOrientation = getSensorOrientation(context, isFrontCamera)
      // Landscape raw images rotate by the sensor orientation when it is 90 or 270, and by 90
      // otherwise. Portrait raw images rotate 180 only for an EXIF 180 tag and stay unrotated for
      // every other tag. Example: a 4000x3000 back-camera file on a 90-degree sensor gets 90.
      val fallbackRotation =
          if (isRawLandscape) {
            sensorOrientation.let {
              if (it == 90 || it == 270) it else 90
            }
          } else {
            when (exifOrientation) {
              ExifInterface.ORIENTATION_ROTATE_180 -> 180
              else -> 0
            }
          }
      val isRotated = fallbackRotation == 90 || fallbackRotation == 270
      // Any sub-frame overlay disables the aspect crop, so the overlay alone decides the crop. The
      // default OCR frame above always takes this branch because its width fraction is 0.82.
      val requestedAspect =
          when {
            wF < 1.0f || hF < 1.0f || oX > 0f || oY > 0f -> null
            else -> spec.aspect?.let { SDKImageProcessingPlan.aspectForPreRotation(it, isRotated) }
          }

      val cropRect =
          computeCropRect(
              decodedWidth = rawW,
              decodedHeight = rawH,
              viewWidth = viewWidth,
              viewHeight = viewHeight,
              aspect = requestedAspect,
              rotation = fallbackRotation,
              composeOverlayOffsetX = oX,
              composeOverlayOffsetY = oY,
              composeOverlayWidthFraction = wF,
              composeOverlayHeightFraction = hF,
          )

      // Nothing has been written yet, so returning here leaves the original file untouched.
      val cropped = decodeRegion(imageFile, cropRect, spec.maxDimension) ?: return null

      try {
        val rotated = rotateBitmap(cropped, fallbackRotation)
        // rotateBitmap returns its input when no rotation applies or memory runs out, so cropped
        // is recycled only when a new bitmap replaced it.
        if (rotated != cropped) cropped.recycle()

        val scaled = scaleBitmap(rotated, spec.maxDimension)
        try {
          compressToFile(scaled, imageFile, spec.jpegQuality, spec.allowAdaptiveRecompress)
        } finally {
          scaled.recycle()
          if (scaled != rotated) rotated.recycle()
        }
      } catch (e: Exception) {
        // Recycles the first bitmap on a failure in rotation, scaling or writing, then rethrows so
        // the outer handlers log and return null.
        if (!cropped.isRecycled) cropped.recycle()
        throw e
      }
    } catch (e: OutOfMemoryError) {
      EKLog.e("SDKImageProcessing", "Out of memory during image processing", e)
      // Requests a collection after an out-of-memory so the dropped bitmaps can be reclaimed
      // before the caller continues.
      System.gc()
      null
    } catch (e: Exception) {
      EKLog.e("SDKImageProcessing", "Error processing image", e)
      null
    }
  }

  /**
   * The when is exhaustive, so adding a camera mode stops compilation here until it is mapped.
   */
  private fun SdkCameraMode.toImageCaptureMode(): SDKImageCaptureMode =
      when (this) {
        SdkCameraMode.OCR -> SDKImageCaptureMode.OCR
        SdkCameraMode.LIVENESS -> SDKImageCaptureMode.LIVENESS
        SdkCameraMode.QR_CODE -> SDKImageCaptureMode.QR_CODE
      }

  fun decodeRegion(file: File, rect: SDKImageRect, maxDimension: Int): Bitmap? {
    return try {
      val decoder =
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            BitmapRegionDecoder.newInstance(file.absolutePath)
          } else {
            @Suppress("DEPRECATION")
            BitmapRegionDecoder.newInstance(file.absolutePath, false)
          } ?: return null

      // Clamping keeps the region inside the image and at least one pixel wide and tall, even when
      // the rectangle falls partly or wholly outside it.
      val left = rect.x.toInt().coerceIn(0, decoder.width - 1)
      val top = rect.y.toInt().coerceIn(0, decoder.height - 1)
      val right = (rect.x + rect.width).toInt().coerceIn(left + 1, decoder.width)
      val bottom = (rect.y + rect.height).toInt().coerceIn(top + 1, decoder.height)
      val bounds = Rect(left, top, right, bottom)

      val options =
          BitmapFactory.Options().apply {
            // Sub-sampling at decode keeps memory low, and scaleBitmap then brings the longest
            // side down to maxDimension.
            inSampleSize = calculateInSampleSize(bounds.width(), bounds.height(), maxDimension)
            inPreferredConfig = Bitmap.Config.ARGB_8888
          }
      // The decoder is released whether the decode succeeds or throws.
      try { decoder.decodeRegion(bounds, options) } finally { decoder.recycle() }
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Example: a 4000x3000 region with maxDimension 1600 gives half 2000. Since 2000 / 1 >= 1600 the
   * size doubles to 2, and 2000 / 2 = 1000 stops the loop, so the decode is 2000x1500. The decoded
   * longest side stays at or above maxDimension and below twice it.
   */
  private fun calculateInSampleSize(width: Int, height: Int, maxDimension: Int): Int {
    var sampleSize = 1
    val largest = maxOf(width, height)
    if (largest > maxDimension) {
      val half = largest / 2
      // Power-of-two sample size, doubled while half the largest side still reaches maxDimension
      while (half / sampleSize >= maxDimension) sampleSize *= 2
    }
    return sampleSize
  }

  fun scaleBitmap(bitmap: Bitmap, maxDimension: Int): Bitmap {
    // Example: 2000x1500 with maxDimension 1600 gives scale 0.8 and a 1600x1200 result. Images
    // already within the limit come back as the same instance.
    val scale = maxDimension.toFloat() / maxOf(bitmap.width, bitmap.height)

    if (scale >= 1f) return bitmap

    return try {
      val matrix = Matrix()
      matrix.postScale(scale, scale)
      Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    } catch (_: Exception) {
      // On failure the input itself is returned, so callers cannot assume a new bitmap.
      bitmap
    }
  }

  fun compressToFile(
      bitmap: Bitmap,
      targetFile: File,
      jpegQuality: Int,
      allowAdaptiveRecompress: Boolean,
  ): File? {
    return try {
      val compressed =
          FileOutputStream(targetFile).use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out)
          }
      // A false result from compress yields null, which processImageFile returns as its own
      // result.
      if (!compressed) return null

      // Re-encode at a lower quality when the file is still too large
      if (allowAdaptiveRecompress &&
          targetFile.length() > ADAPTIVE_RECOMPRESSION_BYTES &&
          jpegQuality > ADAPTIVE_RECOMPRESSION_QUALITY
      ) {
        // Opening the stream again truncates the file, replacing the first encoding with the
        // lower-quality one.
        FileOutputStream(targetFile).use { out ->
          bitmap.compress(Bitmap.CompressFormat.JPEG, ADAPTIVE_RECOMPRESSION_QUALITY, out)
        }
      }

      targetFile
    } catch (_: Exception) {
      null
    }
  }

  fun rotateBitmap(bitmap: Bitmap, degrees: Int): Bitmap {
    val matrix = Matrix().apply { if (degrees != 0) postRotate(degrees.toFloat()) }
    // A zero rotation leaves the matrix at identity, so the same bitmap comes back with no copy.
    if (matrix.isIdentity) return bitmap
    return try {
      Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    } catch (_: OutOfMemoryError) {
      bitmap
    }
  }

  fun getSensorOrientation(context: Context, isFrontCamera: Boolean): Int {
    return try {
      val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
      // Picks the first camera whose lens faces the requested way. No match or any exception gives
      // 0, which makes processImageFile fall back to 90 for landscape images.
      val cameraId =
          manager.cameraIdList.firstOrNull { id ->
            val ch = manager.getCameraCharacteristics(id)
            val facing = ch.get(CameraCharacteristics.LENS_FACING)
            if (isFrontCamera)
                facing == CameraCharacteristics.LENS_FACING_FRONT
            else facing == CameraCharacteristics.LENS_FACING_BACK
          } ?: return 0
      val ch = manager.getCameraCharacteristics(cameraId)
      ch.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
    } catch (_: Exception) {
      0
    }
  }

  fun computeCropRect(
      decodedWidth: Int,
      decodedHeight: Int,
      viewWidth: Int,
      viewHeight: Int,
      aspect: SDKImageAspect?,
      rotation: Int,
      composeOverlayOffsetX: Float,
      composeOverlayOffsetY: Float,
      composeOverlayWidthFraction: Float,
      composeOverlayHeightFraction: Float,
  ): SDKImageRect {
    val sensorSize = SDKImageSize(decodedWidth.toFloat(), decodedHeight.toFloat())
    // For quarter turns the view dimensions are swapped, so the preview size is in the raw image's
    // orientation before visibleSensorRect compares it with the sensor size.
    val previewSize =
        if (rotation == 90 || rotation == 270) {
          SDKImageSize(viewHeight.toFloat(), viewWidth.toFloat())
        } else {
          SDKImageSize(viewWidth.toFloat(), viewHeight.toFloat())
        }

    val visibleSensorRect = SDKImageProcessingPlan.visibleSensorRect(previewSize, sensorSize)
    // Map the overlay fractions from view orientation onto the sensor image
    val semanticCurrent =
        if (composeOverlayWidthFraction < 1.0f ||
            composeOverlayHeightFraction < 1.0f ||
            composeOverlayOffsetX > 0f ||
            composeOverlayOffsetY > 0f) {
          val w = composeOverlayWidthFraction
          val h = composeOverlayHeightFraction
          val ox = composeOverlayOffsetX
          val oy = composeOverlayOffsetY

          // Each case maps the overlay's view-space fractions into the visible sensor area for the
          // rotation applied later. Example for 90 with ox 0.1, oy 0.2, w 0.8, h 0.3: x = width *
          // 0.2 and y = height * (1 - 0.1 - 0.8) = height * 0.1. The size is width * 0.3 by height
          // * 0.8, so the overlay's width runs along the sensor's height.
          when (rotation) {
            90 ->
              SDKImageRect(
                  x = visibleSensorRect.x + visibleSensorRect.width * oy,
                  y = visibleSensorRect.y + visibleSensorRect.height * (1.0f - ox - w),
                  width = visibleSensorRect.width * h,
                  height = visibleSensorRect.height * w,
              )
            180 ->
              SDKImageRect(
                  x = visibleSensorRect.x + visibleSensorRect.width * (1.0f - ox - w),
                  y = visibleSensorRect.y + visibleSensorRect.height * (1.0f - oy - h),
                  width = visibleSensorRect.width * w,
                  height = visibleSensorRect.height * h,
              )
            270 ->
              SDKImageRect(
                  x = visibleSensorRect.x + visibleSensorRect.width * (1.0f - oy - h),
                  y = visibleSensorRect.y + visibleSensorRect.height * ox,
                  width = visibleSensorRect.width * h,
                  height = visibleSensorRect.height * w,
              )
            else ->
              SDKImageRect(
                  x = visibleSensorRect.x + visibleSensorRect.width * ox,
                  y = visibleSensorRect.y + visibleSensorRect.height * oy,
                  width = visibleSensorRect.width * w,
                  height = visibleSensorRect.height * h,
              )
          }
        } else {
          // With a full-frame overlay the crop is the whole visible sensor area.
          visibleSensorRect
        }

    // aspectCropRect works in the local coordinates of semanticCurrent, so its offset is added to
    // place the result in image coordinates. A null aspect returns semanticCurrent as it is.
    return aspect?.let {
      val aspectCrop =
          SDKImageProcessingPlan.aspectCropRect(
              SDKImageSize(semanticCurrent.width, semanticCurrent.height),
              it,
          )
      SDKImageRect(
          x = semanticCurrent.x + aspectCrop.x,
          y = semanticCurrent.y + aspectCrop.y,
          width = aspectCrop.width,
          height = aspectCrop.height,
      )
    }
        ?: semanticCurrent
  }
}
