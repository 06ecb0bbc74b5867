/*
 * Computes sharpness, glare and mean brightness over a rectangle of an 8-bit luma plane, as the
 * blurScore, glareRatio and brightness of EKCaptureMetrics describe them. Each call scans the
 * region once and allocates nothing. The ratio and mean share forEachPixel's clamping.
 * laplacianVariance clamps one pixel further in, so every pixel it visits has four neighbours.
 */
package finos.sdk.core.quality

/**
 * Measurements on a luma plane (width * height bytes, one per pixel, row by row).
 * A region is clamped into the frame; an empty region gives 0.
 */
object EKImageMetrics {

    /** Variance of the 4-neighbour Laplacian over the region's inner pixels. */
    fun laplacianVariance(luma: ByteArray, width: Int, height: Int, roi: EKRoi): Float {
        // Keeps a one-pixel border so that i-1, i+1, i-width and i+width stay inside the plane. On
        // a 640x480 frame x runs from 1 to 638 and y from 1 to 478 at most.
        val x0 = maxOf(roi.left, 1)
        val y0 = maxOf(roi.top, 1)
        val x1 = minOf(roi.right, width - 1)
        val y1 = minOf(roi.bottom, height - 1)
        // A buffer shorter than width*height also gives 0, before any index could run past it.
        if (x1 <= x0 || y1 <= y0 || luma.size < width * height) return 0f
        var sum = 0.0
        var sumSq = 0.0
        var count = 0L
        for (y in y0 until y1) {
            val row = y * width
            for (x in x0 until x1) {
                val i = row + x
                // Each value lies in -1020..1020. A flat area gives 0 and a sharp edge gives a
                // large magnitude.
                val lap = (luma[i - 1].toInt() and 0xFF) + (luma[i + 1].toInt() and 0xFF) +
                    (luma[i - width].toInt() and 0xFF) + (luma[i + width].toInt() and 0xFF) -
                    4 * (luma[i].toInt() and 0xFF)
                sum += lap
                sumSq += lap.toDouble() * lap
                count++
            }
        }
        // count is positive because the region is not empty. Example: half the values 0 and half 8
        // give mean 4 and mean square 32, so the variance is 32 - 16 = 16.
        val mean = sum / count
        return (sumSq / count - mean * mean).toFloat()
    }

    /** Share of pixels at or above [threshold] (0..255) in the region. */
    fun saturatedRatio(
        luma: ByteArray,
        width: Int,
        height: Int,
        threshold: Int = 250,
        roi: EKRoi,
    ): Float {
        var saturated = 0L
        // Example: 5 pixels at 250 or above in a 10x10 region give 0.05.
        val pixels = forEachPixel(luma, width, height, roi) { if (it >= threshold) saturated++ }
        return if (pixels == 0L) 0f else (saturated.toDouble() / pixels).toFloat()
    }

    /** Mean luma of the region, 0..255. */
    fun meanBrightness(luma: ByteArray, width: Int, height: Int, roi: EKRoi): Float {
        var sum = 0L
        val pixels = forEachPixel(luma, width, height, roi) { sum += it }
        return if (pixels == 0L) 0f else (sum.toDouble() / pixels).toFloat()
    }

    /**
     * Folds an edge angle from atan2 into (-90, 90], so an edge gives the same skew whichever
     * way it runs: 178 and -2 both give -2.
     */
    fun foldedSkewDegrees(edgeDegrees: Float): Float {
        // Kotlin's % keeps the sign of the dividend. -178 stays -178 and the third step turns it
        // into 2. 270 becomes 90, which is kept.
        var a = edgeDegrees % 180f
        if (a > 90f) a -= 180f
        if (a <= -90f) a += 180f
        return a
    }

    /** Passes each luma value (0..255) of the clamped region to [action]; returns their count. */
    private inline fun forEachPixel(luma: ByteArray, width: Int, height: Int, roi: EKRoi, action: (Int) -> Unit): Long {
        // right and bottom are clamped to at least left and top, so an inverted region comes out
        // empty instead of negative.
        val x0 = roi.left.coerceIn(0, width)
        val y0 = roi.top.coerceIn(0, height)
        val x1 = roi.right.coerceIn(x0, width)
        val y1 = roi.bottom.coerceIn(y0, height)
        if (x1 <= x0 || y1 <= y0 || luma.size < width * height) return 0L
        for (y in y0 until y1) {
            val row = y * width
            // "and 0xFF" reads the signed byte as 0..255.
            for (x in x0 until x1) action(luma[row + x].toInt() and 0xFF)
        }
        // The count is the clamped area. Example: roi (-10, 0, 20, 10) on a 100-wide frame covers
        // 20x10 = 200 pixels.
        return (x1 - x0).toLong() * (y1 - y0)
    }
}
