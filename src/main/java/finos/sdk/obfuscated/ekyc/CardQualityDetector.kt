/*
 * Turns a camera frame into one capture verdict for the front or back card screen. copyLuma packs
 * the Y plane into a width*height array. evaluateCondition is the entry point. It applies
 * back-side guards first, then builds metrics, either directly when text, QR or face signals
 * confirm a card without a rect, or through computeMetrics. It then measures a dark-pixel ratio
 * and returns the first of these that applies: the base quality verdict, OCCLUDED, or a content
 * override. The object keeps no state between calls.
 */
package finos.sdk.obfuscated.ekyc

import android.graphics.Rect
import androidx.camera.core.ImageProxy
import finos.sdk.core.quality.EKCaptureCondition
import finos.sdk.core.quality.EKCaptureMetrics
import finos.sdk.core.quality.EKCaptureQuality
import finos.sdk.core.quality.EKImageMetrics
import finos.sdk.core.quality.EKRoi
import finos.sdk.core.utils.EKLog

/**
 * Card capture quality detection: luma extraction, image metrics, and pipeline coordination
 * for front/back card capture screens.
 */
object CardQualityDetector {

    /** Extract the Y (luma) plane from a camera image into a tightly-packed byte array. */
    @JvmStatic
    fun copyLuma(image: ImageProxy): ByteArray {
        // Only planes[0], the Y plane of a YUV frame, is read, so the output is grayscale and the
        // other metric code can index it as y*width+x.
        val plane = image.planes[0]
        // duplicate() gives this read its own position and limit, so the seeks below leave the
        // plane buffer's own position untouched.
        val buffer = plane.buffer.duplicate()
        val rowStride = plane.rowStride
        val width = image.width
        val height = image.height
        val out = ByteArray(width * height)
        // When rows carry no padding, one bulk read fills the output; for example, 640x480 with
        // rowStride 640 copies 307200 bytes in one call.
        if (rowStride == width) {
            buffer.get(out, 0, out.size)
        } else {
            // With padded rows, each row goes into a scratch array of rowStride bytes and only the
            // first width bytes are kept; for example, width 640 and rowStride 704 drop 64 bytes
            // per row.
            val row = ByteArray(rowStride)
            var offset = 0
            for (y in 0 until height) {
                buffer.position(y * rowStride)
                // The read is capped at the bytes left, because the last row can end before a full
                // stride.
                val copy = minOf(rowStride, buffer.remaining())
                buffer.get(row, 0, copy)
                System.arraycopy(row, 0, out, offset, width)
                offset += width
            }
        }
        return out
    }

    /** Compute capture metrics from luma data and an optional detected card ROI + quad. */
    @JvmStatic
    fun computeMetrics(
        luma: ByteArray,
        width: Int,
        height: Int,
        guide: Rect,
        rect: Rect?,
        quad: EKCardQuad?,
        mirrored: Boolean,
        cardConfidence: Float
    ): EKCaptureMetrics {
        // With a rect, geometry comes from the detection. Without one, the guide region is
        // measured and a card is inferred from sharpness alone.
        if (rect != null) {
            val roi = EKRoi(rect.left, rect.top, rect.right, rect.bottom)
            // Fill is card width over frame width; for example, a rect from 80 to 560 in a
            // 640-wide frame gives 480/640 = 0.75.
            val fill = (roi.right - roi.left).toFloat() / width.toFloat()
            // The guide is widened by 6% of its size on every side; for example, a 500px-wide
            // guide gets a 30px margin on the left and right.
            val marginX = (guide.width() * 0.06f).toInt()
            val marginY = (guide.height() * 0.06f).toInt()
            val guideRect = Rect(
                guide.left - marginX, guide.top - marginY,
                guide.right + marginX, guide.bottom + marginY
            )
            // With a quad, all four corners must lie in the widened guide. Without one, the rect's
            // edges are tested instead.
            val inside = if (quad != null) {
                listOf(quad.topLeft, quad.topRight, quad.bottomRight, quad.bottomLeft)
                    .all { it.x >= guideRect.left && it.x <= guideRect.right &&
                           it.y >= guideRect.top && it.y <= guideRect.bottom }
            } else {
                roi.left >= guideRect.left && roi.right <= guideRect.right &&
                roi.top >= guideRect.top && roi.bottom <= guideRect.bottom
            }
            val mirroredCorrect = !mirrored
            // cardInsideFrame holds this combined flag. A quad makes mirroring irrelevant, while a
            // rect alone fails when the frame is mirrored.
            val orientationCorrect = inside && (quad != null || mirroredCorrect)
            // QR code back side detection surfaces as rect=null → handled in pipeline.
            return EKCaptureMetrics(
                cardDetected = true,
                cardFillRatio = fill,
                cardInsideFrame = orientationCorrect,
                blurScore = EKImageMetrics.laplacianVariance(luma, width, height, roi),
                glareRatio = EKImageMetrics.saturatedRatio(luma, width, height, roi = roi),
                brightness = EKImageMetrics.meanBrightness(luma, width, height, roi),
                cardConfidence = cardConfidence
            )
        } else {
            val guideRoi = EKRoi(guide.left, guide.top, guide.right, guide.bottom)
            val blur = EKImageMetrics.laplacianVariance(luma, width, height, guideRoi)
            val glare = EKImageMetrics.saturatedRatio(luma, width, height, roi = guideRoi)
            val centerBrightness = EKImageMetrics.meanBrightness(luma, width, height, guideRoi)
            val mirroredCorrect = !mirrored

            // A blur score of 800 splits the cases: 650 reports no card with fill 0, and 1200
            // assumes a card with a fixed fill of 0.75. This branch leaves cardConfidence at the
            // EKCaptureMetrics default.
            if (blur < 800f) {
                return EKCaptureMetrics(
                    cardDetected = false,
                    cardFillRatio = 0f,
                    cardInsideFrame = false,
                    blurScore = blur,
                    glareRatio = glare,
                    brightness = centerBrightness
                )
            } else {
                return EKCaptureMetrics(
                    cardDetected = true,
                    cardFillRatio = 0.75f,
                    cardInsideFrame = mirroredCorrect,
                    blurScore = blur,
                    glareRatio = glare,
                    brightness = centerBrightness,
                    cardConfidence = cardConfidence
                )
            }
        }
    }

    /**
     * Core pipeline: convert raw inputs → [EKCaptureMetrics] → base [EKCaptureQuality.evaluate]
     * → content-aware overrides via [EKCaptureQuality.evaluateContent].
     */
    @JvmStatic
    fun evaluateCondition(
        luma: ByteArray,
        width: Int,
        height: Int,
        guide: Rect,
        faceCount: Int,
        isBack: Boolean,
        rect: Rect?,
        quad: EKCardQuad?,
        mirrored: Boolean,
        qrDetected: Boolean?,
        qrEverDetected: Boolean,
        textCardDetected: Boolean,
        textFrontConfirmed: Boolean,
        textBackConfirmed: Boolean,
        idNumberFound: Boolean,
        isScanMode: Boolean,
        cardConfidence: Float
    ): EKCaptureCondition {
        // Back-side guards fire before any metric path — independent of textCardDetected.
        if (isBack) {
            // A face or confirmed front text on the back screen means the front is being shown, so
            // WRONG_SIDE wins over every other check.
            if (faceCount > 0) return EKCaptureCondition.WRONG_SIDE
            if (textFrontConfirmed) return EKCaptureCondition.WRONG_SIDE
        }

        // NO_CARD applies to the back side only.
        val hasCardEvidence = rect != null || textBackConfirmed || qrDetected == true
        // A null qrDetected counts as no evidence. The front side never returns NO_CARD here.
        if (isBack && !hasCardEvidence) return EKCaptureCondition.NO_CARD

        // When a card is confirmed without a rect, rect geometry is skipped and fixed values are
        // used: fill 0.75, and inside true only when not mirrored. Otherwise computeMetrics
        // decides, and with no rect it falls back to the blur threshold.
        val metrics = if ((textCardDetected || (!isBack && faceCount > 0) || (isBack && qrDetected == true)) && rect == null) {
            // Card confirmed by text/QR/face but no card rect detected yet.
            // Skip impossible geometry checks; only run metrics that are frame-valid.
            val fullRoi = EKRoi(guide.left, guide.top, guide.right, guide.bottom)
            EKCaptureMetrics(
                cardDetected = true,
                cardFillRatio = 0.75f,
                cardInsideFrame = !mirrored,
                blurScore = EKImageMetrics.laplacianVariance(luma, width, height, fullRoi),
                glareRatio = EKImageMetrics.saturatedRatio(luma, width, height, roi = fullRoi),
                brightness = EKImageMetrics.meanBrightness(luma, width, height, fullRoi),
                cardConfidence = cardConfidence
            )
        } else {
            computeMetrics(luma, width, height, guide, rect, quad, mirrored, cardConfidence)
        }

        val guideRoi = EKRoi(guide.left, guide.top, guide.right, guide.bottom)
        val cardRoi = rect?.let { EKRoi(it.left, it.top, it.right, it.bottom) } ?: guideRoi
        EKLog.d("EKQualityDetector", "guide: l=${guide.left} t=${guide.top} r=${guide.right} b=${guide.bottom}, " +
            "card: l=${cardRoi.left} t=${cardRoi.top} r=${cardRoi.right} b=${cardRoi.bottom}")
        // The dark region is the card rect (or the guide when there is no rect) clipped to the
        // guide. When the two do not overlap, the whole guide is used.
        val overlapLeft = maxOf(cardRoi.left, guideRoi.left)
        val overlapTop = maxOf(cardRoi.top, guideRoi.top)
        val overlapRight = minOf(cardRoi.right, guideRoi.right)
        val overlapBottom = minOf(cardRoi.bottom, guideRoi.bottom)
        val darkRoi = if (overlapLeft < overlapRight && overlapTop < overlapBottom) {
            EKRoi(overlapLeft, overlapTop, overlapRight, overlapBottom)
        } else guideRoi
        // Bounds are clamped to the frame, and x1 and y1 are kept at or above x0 and y0, so an
        // off-frame region yields a ratio of 0 instead of an index error.
        val x0 = darkRoi.left.coerceIn(0, width)
        val y0 = darkRoi.top.coerceIn(0, height)
        val x1 = darkRoi.right.coerceIn(x0, width)
        val y1 = darkRoi.bottom.coerceIn(y0, height)
        // Two passes: the first finds the mean luma, the second counts pixels below half of it.
        // For example, a mean of 120 gives a threshold of 60, and 4000 of 10000 pixels below that
        // gives 0.4.
        val darkRatio = if (x1 > x0 && y1 > y0) {
            var sum = 0L
            var total = 0L
            for (y in y0 until y1) {
                val row = y * width
                for (x in x0 until x1) {
                    // Masking with 0xFF turns the signed byte into 0..255.
                    sum += luma[row + x].toInt() and 0xFF
                    total++
                }
            }
            val regionAvg = if (total > 0) sum / total.toDouble() else 0.0
            val darkThreshold = regionAvg * 0.50
            var darkCount = 0L
            for (y in y0 until y1) {
                val row = y * width
                for (x in x0 until x1) {
                    if ((luma[row + x].toInt() and 0xFF) < darkThreshold) darkCount++
                }
            }
            if (total > 0) (darkCount / total.toDouble()).toFloat() else 0f
        } else 0f
        val base = EKCaptureQuality.evaluate(metrics)
        EKLog.d("EKQualityDetector", "evaluateCapture metrics: cardDetected=${metrics.cardDetected}, " +
            "cardFillRatio=${metrics.cardFillRatio}, cardInsideFrame=${metrics.cardInsideFrame}, " +
            "blurScore=${metrics.blurScore}, glareRatio=${metrics.glareRatio}, " +
            "brightness=${metrics.brightness} -> base=$base, " +
            "faceCount=$faceCount, qrDetected=$qrDetected, qrEverDetected=$qrEverDetected, " +
            "textCardDetected=$textCardDetected, textFrontConfirmed=$textFrontConfirmed, textBackConfirmed=$textBackConfirmed, " +
            "idNumberFound=$idNumberFound, darkRatio=$darkRatio")
        // Any non-OK base verdict wins, so the occlusion and content checks only run on frames
        // that already pass the basic metrics.
        if (base != EKCaptureCondition.OK) return base

        // Above 35% dark pixels, for example 0.4 from the trace above, the card is treated as
        // covered.
        if (darkRatio > 0.35f) {
            EKLog.d("EKQualityDetector", "evaluateCapture: OCCLUDED darkRatio=$darkRatio")
            return EKCaptureCondition.OCCLUDED
        }

        // The content check uses the measured region brightness, not the cardConfidence parameter. A
        // null result means no override.
        val content = EKCaptureQuality.evaluateContent(isBack, faceCount, textFrontConfirmed, idNumberFound, textBackConfirmed, qrDetected, qrEverDetected, metrics.brightness, isScanMode)
        if (content != null) {
            val side = if (isBack) "BACK" else "FRONT"
            EKLog.d("EKQualityDetector", "content-verify: side=$side face=$faceCount frontText=$textFrontConfirmed idNum=$idNumberFound backText=$textBackConfirmed qr=$qrDetected qrEver=$qrEverDetected brightness=${metrics.brightness} -> $content")
            return content
        }
        // At this point base is OK.
        return base
    }

}
