/*
 * Finds a card-shaped quadrilateral in a camera luma buffer and returns it in full-frame
 * coordinates, or null when no candidate qualifies. detectQuad runs one pass: it keeps every
 * fourth pixel, builds Sobel gradients, picks a magnitude threshold by Otsu's method, dilates the
 * edge mask and floods 8-connected components through one reused queue. Each component must pass
 * size, guide-overlap, shape and fill checks; its per-column top and bottom pixels are wrapped by
 * convexHull and reduced to four corners by boundingQuad. The survivor with the highest
 * bounding-box IoU against the guide wins and is scaled back up, with bounds, confidence and skew
 * attached.
 */
package finos.sdk.obfuscated.ekyc

import android.graphics.Rect
import finos.sdk.core.quality.EKImageMetrics
import kotlin.math.PI
import kotlin.math.atan2

/**
 * Lightweight edge-based quad detector run on the Y plane of the preview frame.
 *
 * It is best-effort: when no card-like quad is found it returns `null`.
 *
 * The detector:
 *   1. Down-samples the frame to 1/4 scale to keep CPU cost low.
 *   2. Computes image gradients (Sobel), thresholds them (Otsu) to a binary edge map
 *      and dilates that map by one pixel.
 *   3. Among the connected edge components close to the guide's size, fits a quad to
 *      the convex hull, keeps those in the expected aspect ratio for an ID-1 card and
 *      picks the one that overlaps the guide best.
 *   4. Maps points back to the full-resolution frame.
 */
internal object QuadDetector {

    fun detectQuad(
        luma: ByteArray,
        width: Int,
        height: Int,
        guide: Rect
    ): EKCardDetectionResult? {
        val guideLeft = guide.left
        val guideTop = guide.top
        val guideRight = guide.right
        val guideBottom = guide.bottom
        // The buffer must hold at least width*height bytes, read row-major with a stride equal to
        // width; extra bytes are ignored.
        if (luma.size < width * height) return null
        val scale = 4
        // Integer division drops leftover columns and rows, so a 1280x720 frame becomes 320x180.
        val dsWidth = width / scale
        val dsHeight = height / scale
        // The Sobel pass and flood fill need a usable interior; below 32 pixels on either side the
        // detection gives up.
        if (dsWidth < 32 || dsHeight < 32) return null

        // The guide is scaled with the same truncating division, so every later area test compares
        // sizes at 1/4 scale. A 400x252 guide becomes 100x63, giving guideArea 6300.
        val gl = guideLeft / scale
        val gt = guideTop / scale
        val gr = guideRight / scale
        val gb = guideBottom / scale
        val gw = (gr - gl).coerceAtLeast(0)
        val gh = (gb - gt).coerceAtLeast(0)
        val guideArea = (gw * gh).coerceAtLeast(0)
        if (gw <= 0 || gh <= 0 || guideArea <= 0) return null

        val down = ByteArray(dsWidth * dsHeight)
        for (y in 0 until dsHeight) {
            val srcRow = (y * scale) * width
            val dstRow = y * dsWidth
            for (x in 0 until dsWidth) {
                // Plain point sampling: one source pixel per 4x4 block, with no averaging.
                down[dstRow + x] = luma[srcRow + x * scale]
            }
        }

        val gx = IntArray(dsWidth * dsHeight)
        val gy = IntArray(dsWidth * dsHeight)
        var maxMag = 0
        val gradientHistogram = IntArray(256)
        // Border pixels are skipped, so their gx and gy stay 0 and, since the threshold is at
        // least 40, they never become edges.
        for (y in 1 until dsHeight - 1) {
            val row0 = (y - 1) * dsWidth
            val row1 = y * dsWidth
            val row2 = (y + 1) * dsWidth
            for (x in 1 until dsWidth - 1) {
                // Masking with 0xff reads the signed bytes as unsigned luma 0..255.
                val tl = down[row0 + x - 1].toInt() and 0xff
                val tm = down[row0 + x].toInt() and 0xff
                val tr = down[row0 + x + 1].toInt() and 0xff
                val ml = down[row1 + x - 1].toInt() and 0xff
                val mr = down[row1 + x + 1].toInt() and 0xff
                val bl = down[row2 + x - 1].toInt() and 0xff
                val bm = down[row2 + x].toInt() and 0xff
                val br = down[row2 + x + 1].toInt() and 0xff
                val dx = (tr + 2 * mr + br) - (tl + 2 * ml + bl)
                val dy = (bl + 2 * bm + br) - (tl + 2 * tm + tr)
                gx[row1 + x] = dx
                gy[row1 + x] = dy
                // L1 magnitude can reach 2040, so the histogram bin mag shr 2 is capped at 255,
                // which folds every magnitude of 1020 and above into the last bin.
                val mag = kotlin.math.abs(dx) + kotlin.math.abs(dy)
                if (mag > maxMag) maxMag = mag
                gradientHistogram[(mag shr 2).coerceAtMost(255)]++
            }
        }
        // A frame whose strongest gradient is below 40 has no edge worth tracing.
        if (maxMag < 40) return null

        // total equals the number of interior pixels, which is exactly how many samples went into
        // the histogram.
        val total = (dsWidth - 2) * (dsHeight - 2)
        var sum = 0.0
        for (k in 0..255) sum += k * gradientHistogram[k]
        var sumB = 0.0
        var wB = 0
        var best = 0.0
        var threshold = 0
        for (k in 0..255) {
            wB += gradientHistogram[k]
            // Leading empty bins are skipped because a class with zero weight has no mean.
            if (wB == 0) continue
            val wF = total - wB
            // Once every sample is in the background class, no later split is possible.
            if (wF == 0) break
            sumB += k * gradientHistogram[k]
            val mB = sumB / wB
            val mF = (sum - sumB) / wF
            val diff = mB - mF
            // Between-class variance without the division by total squared; the scale does not
            // change which bin wins.
            val between = wB.toDouble() * wF * diff * diff
            if (between > best) {
                best = between
                threshold = k
            }
        }
        // The winning bin is shifted back to magnitude units and floored at 40, so bin 15 gives a
        // threshold of 60.
        threshold = (threshold shl 2).coerceAtLeast(40)

        val binary = BooleanArray(dsWidth * dsHeight)
        for (i in binary.indices) binary[i] = gradientsAreStrong(gx, gy, i, threshold)

        // Grow each edge pixel into its 3x3 neighbourhood so broken edges join into one component.
        val dilated = BooleanArray(dsWidth * dsHeight)
        for (y in 1 until dsHeight - 1) {
            val row = y * dsWidth
            val above = row - dsWidth
            val below = row + dsWidth
            for (x in 1 until dsWidth - 1) {
                val idx = row + x
                if (binary[idx] || binary[idx - 1] || binary[idx + 1] ||
                    binary[above + x] || binary[below + x] ||
                    binary[above + x - 1] || binary[above + x + 1] ||
                    binary[below + x - 1] || binary[below + x + 1]
                ) {
                    dilated[idx] = true
                }
            }
        }

        val visited = BooleanArray(dilated.size)
        // Visited is set when a pixel is enqueued, so each pixel enters the queue at most once and
        // dsWidth*dsHeight slots always suffice.
        val queue = IntArray(dsWidth * dsHeight)
        var bestQuad: EKCardQuad? = null
        var bestConfidence = 0f
        // Starting below any real IoU lets the first accepted candidate always replace it.
        var bestIou = -1f

        val topY = IntArray(dsWidth)
        val bottomY = IntArray(dsWidth)

        for (start in dilated.indices) {
            if (!dilated[start] || visited[start]) continue
            // head and tail restart at 0, so after the flood queue[0 until tail] holds exactly
            // this component's pixels, which the column scan below reuses.
            var head = 0
            var tail = 0
            queue[tail++] = start
            visited[start] = true
            var lox = Int.MAX_VALUE
            var loy = Int.MAX_VALUE
            var hix = Int.MIN_VALUE
            var hiy = Int.MIN_VALUE
            while (head < tail) {
                val current = queue[head++]
                val cx = current % dsWidth
                val cy = current / dsWidth
                if (cx < lox) lox = cx
                if (cx > hix) hix = cx
                if (cy < loy) loy = cy
                if (cy > hiy) hiy = cy

                // Neighbours are clamped to the interior, matching the band where dilation can set
                // pixels.
                for (ny in (cy - 1).coerceAtLeast(1)..(cy + 1).coerceAtMost(dsHeight - 2)) {
                    val rowOff = ny * dsWidth
                    val xStart = (cx - 1).coerceAtLeast(1)
                    val xEnd = (cx + 1).coerceAtMost(dsWidth - 2)
                    for (nx in xStart..xEnd) {
                        val idx = rowOff + nx
                        if (dilated[idx] && !visited[idx]) {
                            visited[idx] = true
                            queue[tail++] = idx
                        }
                    }
                }
            }
            // Area here is the bounding-box area of the component, not its pixel count. With
            // guideArea 6300 it must lie between 1260 and 9450.
            val w = hix - lox + 1
            val h = hiy - loy + 1
            val area = w * h
            if (area < guideArea * 0.2f || area > guideArea * 1.5f) continue

            val ilx = maxOf(lox, gl)
            val ily = maxOf(loy, gt)
            val irx = minOf(hix, gr)
            val iry = minOf(hiy, gb)
            // An overlap of zero or a box that only touches the guide edge yields intersection 0,
            // and the component is dropped.
            val iw = (irx - ilx).coerceAtLeast(0)
            val ih = (iry - ily).coerceAtLeast(0)
            val intersection = iw * ih
            if (intersection <= 0) continue

            // Iterate via the component's own queue contents
            for (cx in lox..hix) {
                // Per column, topY tracks the topmost row and bottomY the bottommost row. Only this
                // component's columns are reset. The sentinels make min > max mark a column with
                // no pixel, which the check below relies on.
                topY[cx] = 9999
                bottomY[cx] = -1
            }
            for (i in 0 until tail) {
                val current = queue[i]
                val cx = current % dsWidth
                val cy = current / dsWidth
                if (cy < topY[cx]) topY[cx] = cy
                if (cy > bottomY[cx]) bottomY[cx] = cy
            }
            // Each column contributes at most two points, so w*2 is the needed capacity.
            val boundary = ArrayList<EKCardPoint>(w * 2)
            for (cx in lox..hix) {
                if (topY[cx] <= bottomY[cx]) {
                    boundary.add(EKCardPoint(cx.toFloat(), topY[cx].toFloat()))
                    // A column with a single pixel adds it once, avoiding a duplicate point in the
                    // hull input.
                    if (bottomY[cx] != topY[cx]) boundary.add(EKCardPoint(cx.toFloat(), bottomY[cx].toFloat()))
                }
            }
            // Fewer than four boundary points cannot form a quad.
            if (boundary.size < 4) continue

            val hull = convexHull(boundary)
            if (hull.size < 4) continue
            // Corners are hull extremes, so they are real boundary pixels rather than line
            // intersections.
            val quad = boundingQuad(hull)
            val width1 = distance(quad.topLeft, quad.topRight)
            val width2 = distance(quad.bottomLeft, quad.bottomRight)
            val height1 = distance(quad.topLeft, quad.bottomLeft)
            val height2 = distance(quad.topRight, quad.bottomRight)
            val avgWidth = (width1 + width2) / 2f
            val avgHeight = (height1 + height2) / 2f
            // Edge lengths are averaged over opposite sides; a 100 by 63 quad gives ratio about
            // 1.59.
            val ratio = avgWidth / avgHeight
            if (avgWidth < 8f || avgHeight < 8f || ratio < 1.15f || ratio > 2.15f) continue
            // Opposite sides must agree within 35%: widths 100 and 60 differ by 0.4 of the longer
            // one and are rejected.
            if (kotlin.math.abs(width1 - width2) / maxOf(width1, width2) > 0.35f) continue
            if (kotlin.math.abs(height1 - height2) / maxOf(height1, height2) > 0.35f) continue

            // Shoelace formula over the corners in order topLeft, topRight, bottomRight,
            // bottomLeft.
            val quadArea = 0.5f * kotlin.math.abs(
                quad.topLeft.cardX * quad.topRight.cardY - quad.topLeft.cardY * quad.topRight.cardX +
                    quad.topRight.cardX * quad.bottomRight.cardY - quad.topRight.cardY * quad.bottomRight.cardX +
                    quad.bottomRight.cardX * quad.bottomLeft.cardY - quad.bottomRight.cardY * quad.bottomLeft.cardX +
                    quad.bottomLeft.cardX * quad.topLeft.cardY - quad.bottomLeft.cardY * quad.topLeft.cardX
            )
            // The quad must cover at least 55% of the component's bounding box, which rejects thin
            // or L-shaped edge chains whose box is large but whose corners enclose little.
            if (quadArea < area * 0.55f) continue
            if (quadArea < guideArea * 0.2f || quadArea > guideArea * 1.5f) continue

            // IoU uses the component's bounding box, not the fitted quad.
            val unionArea = area + guideArea - intersection
            val iou = if (unionArea > 0) intersection.toFloat() / unionArea.toFloat() else 0f
            val aspectScore = scoreAspectRatio(ratio)
            // Example: IoU 0.3 and aspect score 0.9 give 0.18 + 0.36 = 0.54, which passes the 0.25
            // floor.
            val confidence = (iou * 0.6f + aspectScore * 0.4f).coerceIn(0f, 1f)
            if (iou <= 0f || confidence < 0.25f) continue
            // Candidates are ranked by IoU alone; confidence is carried along. On equal IoU the
            // earlier component in scan order is kept.
            if (iou > bestIou) {
                bestIou = iou
                bestQuad = quad
                bestConfidence = confidence
            }
        }

        // No component passed every check, so the frame yields no detection.
        val resolved = bestQuad ?: return null

        val s = scale.toFloat()
        // Coordinates are multiplied by 4 and clamped to the frame; points are not offset to block
        // centres.
        fun mapX(p: EKCardPoint): Float = (p.cardX * s).coerceIn(0f, width.toFloat())
        fun mapY(p: EKCardPoint): Float = (p.cardY * s).coerceIn(0f, height.toFloat())
        val mapped = EKCardQuad(
            EKCardPoint(mapX(resolved.topLeft), mapY(resolved.topLeft)),
            EKCardPoint(mapX(resolved.topRight), mapY(resolved.topRight)),
            EKCardPoint(mapX(resolved.bottomRight), mapY(resolved.bottomRight)),
            EKCardPoint(mapX(resolved.bottomLeft), mapY(resolved.bottomLeft))
        )

        // Axis-aligned bounds come from the min and max corner coordinates, truncated by toInt.
        val bounds = EKCardBounds(
            minOf(
                mapped.topLeft.cardX,
                mapped.topRight.cardX,
                mapped.bottomRight.cardX,
                mapped.bottomLeft.cardX
            ).toInt(),
            minOf(
                mapped.topLeft.cardY,
                mapped.topRight.cardY,
                mapped.bottomRight.cardY,
                mapped.bottomLeft.cardY
            ).toInt(),
            maxOf(
                mapped.topLeft.cardX,
                mapped.topRight.cardX,
                mapped.bottomRight.cardX,
                mapped.bottomLeft.cardX
            ).toInt(),
            maxOf(
                mapped.topLeft.cardY,
                mapped.topRight.cardY,
                mapped.bottomRight.cardY,
                mapped.bottomLeft.cardY
            ).toInt()
        )
        // Image y grows downward, so the angle is positive when the right end of the edge sits
        // lower than the left end.
        val topEdgeDegrees = (atan2(
            (mapped.topRight.cardY - mapped.topLeft.cardY).toDouble(),
            (mapped.topRight.cardX - mapped.topLeft.cardX).toDouble()
        ) * 180.0 / PI).toFloat()
        val bottomEdgeDegrees = (atan2(
            (mapped.bottomRight.cardY - mapped.bottomLeft.cardY).toDouble(),
            (mapped.bottomRight.cardX - mapped.bottomLeft.cardX).toDouble()
        ) * 180.0 / PI).toFloat()
        // Both edge angles go through EKImageMetrics.foldedSkewDegrees and are summed here, then
        // halved in the result to give their mean.
        val skew = EKImageMetrics.foldedSkewDegrees(topEdgeDegrees) + EKImageMetrics.foldedSkewDegrees(bottomEdgeDegrees)
        return EKCardDetectionResult(
            quad = mapped,
            bounds = bounds,
            confidence = bestConfidence,
            skewDegrees = skew / 2f
        )
    }

    private fun scoreAspectRatio(ratio: Float): Float {
        // 1.586 is the width-to-height ratio of an ID-1 card.
        val idealRatio = 1.586f
        // Score falls linearly with relative distance from the ideal: ratio 1.3 scores about 0.82
        // and the accepted maximum of 2.15 scores about 0.64.
        return (1f - kotlin.math.abs(ratio - idealRatio) / idealRatio).coerceIn(0f, 1f)
    }

    private fun gradientsAreStrong(gx: IntArray, gy: IntArray, index: Int, threshold: Int): Boolean {
        // Same L1 magnitude as in the Sobel loop, compared against the Otsu threshold in magnitude
        // units.
        val mag = kotlin.math.abs(gx[index]) + kotlin.math.abs(gy[index])
        return mag >= threshold
    }

    private fun distance(a: EKCardPoint, b: EKCardPoint): Float {
        val dx = b.cardX - a.cardX
        val dy = b.cardY - a.cardY
        return kotlin.math.sqrt((dy * dy + dx * dx).toDouble()).toFloat()
    }

    private fun convexHull(points: ArrayList<EKCardPoint>): ArrayList<EKCardPoint> {
        // Sorts the caller's list in place, by x and then by y, as the monotone-chain hull
        // requires.
        points.sortWith(comparator = { a, b ->
            if (a.cardX == b.cardX) a.cardY.compareTo(b.cardY)
            else a.cardX.compareTo(b.cardX)
        })
        val hull = ArrayList<EKCardPoint>(points.size + 1)
        fun cross(o: EKCardPoint, a: EKCardPoint, b: EKCardPoint): Float {
            return (a.cardX - o.cardX) * (b.cardY - o.cardY) - (a.cardY - o.cardY) * (b.cardX - o.cardX)
        }
        for (p in points) {
            // Lower chain: a point is popped while it does not make a strict turn, so collinear
            // points are dropped.
            while (hull.size >= 2 && cross(hull[hull.size - 2], hull[hull.size - 1], p) <= 0f) hull.removeAt(hull.size - 1)
            hull.add(p)
        }
        // The upper chain may pop only points it added itself, never into the finished lower
        // chain.
        var bottom = hull.size + 1
        var i = points.size - 1
        while (i >= 0) {
            val p = points[i]
            while (hull.size >= bottom && cross(hull[hull.size - 2], hull[hull.size - 1], p) <= 0f) hull.removeAt(hull.size - 1)
            hull.add(p)
            i--
        }
        // The last point added repeats the first sorted point, so it is removed to close the hull
        // once.
        if (hull.size > 1) hull.removeAt(hull.size - 1)
        return hull
    }

    /**
     * Expects a non-empty list; the caller guarantees at least four hull points.
     */
    private fun boundingQuad(points: ArrayList<EKCardPoint>): EKCardQuad {
        fun extremePoint(score: (EKCardPoint) -> Float, findMin: Boolean): EKCardPoint {
            var best: EKCardPoint = points[0]
            var bestScore = if (findMin) Float.MAX_VALUE else -Float.MAX_VALUE
            for (p in points) {
                val s = score(p)
                if (if (findMin) s < bestScore else s > bestScore) {
                    bestScore = s
                    best = p
                }
            }
            return best
        }
        // Extremes of x+y and x-y pick the corners nearest each image corner direction; with y
        // pointing down, the smallest x+y is top-left and the largest x-y is top-right. The same
        // point can win two roles on a strongly rotated shape.
        val topLeft = extremePoint({ it.cardX + it.cardY }, true)
        val bottomRight = extremePoint({ it.cardX + it.cardY }, false)
        val topRight = extremePoint({ it.cardX - it.cardY }, false)
        val bottomLeft = extremePoint({ it.cardX - it.cardY }, true)
        return EKCardQuad(topLeft, topRight, bottomRight, bottomLeft)
    }
}
