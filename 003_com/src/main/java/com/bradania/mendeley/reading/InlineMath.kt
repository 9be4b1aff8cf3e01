package com.bradania.mendeley.reading

import org.json.JSONArray

/** The inline-math payload as carried on a block, plus the render-side helpers. */
object InlineMath {
    /** Invisible character (U+2060) that stands in for each character of a suppressed span. */
    const val HIDDEN = '\u2060'

    /** The inline-content map key for the math glyph at [index] in the block's span list. */
    fun key(index: Int): String = "math:$index"

    /** Number of entries kept in the mask cache. */
    const val MASK_CACHE_ENTRIES = 96

    /**
     * Missing or non-object entries are skipped, so indices in the result need not match the JSON
     * array. A null array yields an empty list.
     */
    fun parse(array: JSONArray?): List<InlineMathSpan> {
        if (array == null) return emptyList()
        val spans = ArrayList<InlineMathSpan>(array.length())
        for (i in 0 until array.length()) {
            val o = array.optJSONObject(i) ?: continue
            val utf16Length = o.optInt("utf16Length", 0)
            val fontSize = o.optDouble("fontSize", 0.0).toFloat()
            if (utf16Length <= 0 || fontSize <= 0f) continue // no glyph to place, or no size to place it at
            // The page is read 1-based and stored 0-based, so an absent page becomes 0. An absent
            // offset becomes -1, which usable later drops.
            spans.add(
                InlineMathSpan(
                    start = o.optInt("blockTextOffset", -1),
                    length = utf16Length,
                    pageIndex = o.optInt("page", 1) - 1,
                    left = o.optDouble("left", 0.0).toFloat(),
                    top = o.optDouble("top", 0.0).toFloat(),
                    right = o.optDouble("right", 0.0).toFloat(),
                    bottom = o.optDouble("bottom", 0.0).toFloat(),
                    fontSize = fontSize,
                    suppressed = o.optBoolean("suppressed", false),
                )
            )
        }
        return spans
    }

    /**
     * Keeps the placements that can be turned into plain text + inline content: sorted by start,
     * a span is dropped when it overlaps an earlier kept one, runs past [textLength], has a
     * negative page, or has no width or height.
     */
    fun usable(spans: List<InlineMathSpan>, textLength: Int): List<InlineMathSpan> {
        // End of the last kept span. Because spans are sorted by start, one check against it
        // rejects any overlap with earlier kept spans.
        var reached = 0
        return spans.sortedBy { it.start }.filter { span ->
            // A suppressed span carries no box but still owns characters in the block text.
            val ok = span.start >= reached &&
                span.end <= textLength && span.pageIndex >= 0 &&
                (span.suppressed || (span.width > 0f && span.height > 0f))
            if (ok) reached = span.end
            ok
        }
    }

    /**
     * The (width, height) in sp a placement is drawn at: the cluster's extent scaled from PDF points
     * to the body size ([bodySp], the em the surrounding text is set in), downscaled proportionally
     * when it is wider than [maxWidthSp].
     */
    fun displaySize(span: InlineMathSpan, bodySp: Float, maxWidthSp: Float): Pair<Float, Float> {
        // For example, a 20-point-wide cluster at fontSize 10 with bodySp 16 scales by 1.6 to 32
        // sp wide.
        val scale = bodySp / span.fontSize
        var width = span.width * scale
        var height = span.height * scale
        // Height shrinks by the same ratio so the aspect is kept. For example, 32x12 capped at 24
        // gives 24x9. A maxWidthSp of zero or less disables the cap.
        if (maxWidthSp > 0f && width > maxWidthSp) {
            height *= maxWidthSp / width
            width = maxWidthSp
        }
        return width to height
    }

    /** Mask-cache bucket: the scale rounded to 0.5 steps and clamped to [1, 12]. */
    fun maskScaleBucket(pxPerPoint: Float): Float = (kotlin.math.round(pxPerPoint * 2f) / 2f).coerceIn(1f, 12f)

    /** Pixel-mask cache key, built from the page, the exact rect and the scale bucket. */
    fun maskCacheKey(pageIndex: Int, left: Float, top: Float, right: Float, bottom: Float, bucket: Float) =
        "$pageIndex:$left,$top,$right,$bottom@$bucket"

    /** Raster scale for the mask: device pixels per PDF point at the given display width. */
    fun pxPerPoint(span: InlineMathSpan, widthSp: Float, pxPerSp: Float) = widthSp / span.width * pxPerSp

    /** Block width in sp from the block's measured pixel width, or `null` when the result is not finite. */
    fun layoutWidthSp(maxWidthPx: Int, pxPerSp: Float): Float? {
        // A pxPerSp of zero gives an infinite or NaN quotient, and both fail the bound check.
        val widthSp = maxWidthPx / pxPerSp
        return widthSp.takeIf { Math.abs(it) <= Float.MAX_VALUE }
    }

    /**
     * Turns a raster into a white alpha mask in place: darker pixels become more opaque,
     * lighter ones more transparent.
     */
    fun toAlphaMask(pixels: IntArray) {
        for (i in pixels.indices) {
            val p = pixels[i]
            // Weighted luma with weights 299, 587 and 114 out of 1000 stays within 0..255. Black
            // gives alpha 255 and white gives alpha 0.
            val luma = ((p shr 16 and 0xFF) * 299 +
                (p shr 8 and 0xFF) * 587 +
                (p and 0xFF) * 114) / 1000
            // Source alpha is discarded. The colour is forced to white so the mask can be tinted
            // when drawn.
            pixels[i] = (255 - luma) shl 24 or 0x00FFFFFF
        }
    }
}
