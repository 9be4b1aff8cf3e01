package com.bradania.desktop.reader

import android.graphics.RectF
import androidx.compose.ui.graphics.ImageBitmap
import com.bradania.mendeley.pdf.OpenPdfDocument
import com.bradania.mendeley.pdf.PdfViewport
import kotlin.math.max
import kotlin.math.min

/**
 * Renders one selected region of a page, padded with a few points of surrounding area.
 */
object RegionRender {
    /** Padding around the selection in PDF points. */
    const val PAD_PT: Float = 4f

    /** Cap on the rendered quote's longest side so a huge page can't allocate unbounded. */
    const val MAX_SIDE_PX: Int = 6000

    /**
     * PDF user space is 72 points per inch, so 144 dpi gives 2 px/pt and 72 dpi gives 1.
     */
    fun scaleFor(dpi: Int): Float = dpi / 72f

    /**
     * Render [region] (PDF points, origin bottom-left) of [pageIndex] at [pxPerPoint] px/pt,
     * padded by [padPt] and capped at [MAX_SIDE_PX] on the longest side. Returns null when the
     * padded region or the scale is empty.
     */
    suspend fun render(
        doc: OpenPdfDocument,
        pageIndex: Int,
        region: RectF,
        pxPerPoint: Float,
        pageHeightPt: Float? = null,
        padPt: Float = PAD_PT,
    ): ImageBitmap? {
        // The height is needed to flip the bottom-left PDF origin to the renderer's top-left
        // origin; callers that already know it skip the lookup.
        val pageH = pageHeightPt ?: doc.pageSizePoints(pageIndex).height.toFloat()
        // Normalize so the rect is well-ordered (left<right, bottom<top) regardless of the
        // drag direction, then pad by a few points all around.
        val pl = min(region.left, region.right) - padPt
        val pr = max(region.left, region.right) + padPt
        val pt = max(region.top, region.bottom) + padPt
        val pb = min(region.top, region.bottom) - padPt
        val widthPt = pr - pl
        val heightPt = pt - pb
        if (widthPt <= 0f || heightPt <= 0f || pxPerPoint <= 0f) return null

        // Guard against absurd output sizes from a near-full-page region at a high zoom.
        val maxSidePt = max(widthPt, heightPt)
        // Scales down so the longest side lands on MAX_SIDE_PX: a 600 pt side at 20 px/pt would be
        // 12000 px, so the scale becomes 10 and the side 6000 px.
        val effScale = if (maxSidePt * pxPerPoint > MAX_SIDE_PX) pxPerPoint * (MAX_SIDE_PX / (maxSidePt * pxPerPoint)) else pxPerPoint

        // Truncation can turn a tiny region at a small scale into zero pixels, which the next
        // check rejects.
        val outW = (widthPt * effScale).toInt()
        val outH = (heightPt * effScale).toInt()
        if (outW <= 0 || outH <= 0) return null

        // Offsets flip to a top-left origin: x = pl*s, y = (pageH - pt)*s.
        val viewport = PdfViewport(
            pageIndex = pageIndex,
            scale = effScale,
            offsetX = pl * effScale,
            offsetY = (pageH - pt) * effScale,
            widthPx = outW,
            heightPx = outH,
        )
        // The viewport's offsets pick the padded region out of the page rendered at effScale.
        return doc.render(viewport)
    }
}
