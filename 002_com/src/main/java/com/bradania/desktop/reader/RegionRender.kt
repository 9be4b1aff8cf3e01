/*
 * Renders a rectangle of a PDF page, given in points, into a Compose bitmap. render sorts and pads
 * the rectangle, picks a scale whose longest edge is capped at MAX_SIDE_PX, and builds a
 * PdfViewport whose offsets put the padded top-left corner at bitmap pixel (0, 0). The document
 * then rasterizes that viewport. When a kept area is given, paperOutside turns it into a
 * whole-pixel box measured from that same corner and whitens every pixel outside it. scaleFor
 * converts a dpi into the px-per-point factor that render expects.
 */
package com.bradania.desktop.reader

import android.graphics.RectF
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.mendeley.pdf.PdfViewport
import java.awt.image.BufferedImage
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Point -> pixel rendering of a page region.
 *
 * Math (scale = pxPerPoint, or less when the longest edge is clamped):
 *   bitmapLeft = (region.left - pad) * scale
 *   bitmapTop  = (pageHeight - (region.top + pad)) * scale
 *   bitmapW    = (right - left) * scale ; bitmapH = (top - bottom) * scale
 * `OpenPdfDocument.render` does the actual rasterizing of that viewport.
 */
object RegionRender {

    /** Pad each region edge by this many PDF points. */
    const val PAD_PT = 4f

    /** Upper bound, in pixels, on the longest edge of the rendered bitmap. */
    const val MAX_SIDE_PX = 6_000

    /**
     * Render [region] (in points) plus [padPt] of padding,
     * from [pageIndex] of [doc], at the given [pxPerPoint].
     *
     * [shown] is the area to keep (same frame as region): every pixel OUTSIDE
     * it is repainted paper-white. When null the rendered image is returned
     * as is.
     *
     * Returns null for a degenerate padded rect, a non-positive scale, a
     * zero-pixel bitmap, or when the page render yields nothing.
     */
    suspend fun render(
        doc: OpenPdfDocument,
        pageIndex: Int,
        region: RectF,
        pxPerPoint: Float,
        /** caller may cache the page height (saves one pageSizePoints lookup
         * per render). */
        pageHeightPt: Float? = null,
        /** pad width (PDF points); default = PAD_PT. */
        padPt: Float = PAD_PT,
        /** area kept as rendered, the rest repainted paper-white;
         * null = no clean-up. */
        shown: RectF? = null,
    ): ImageBitmap? {
        // Mixing a cached height from a different page would shift y0 vertically.
        val pageHeight = pageHeightPt ?: doc.pageSizePoints(pageIndex).height.toFloat()
        // normalize: callers pass a normalized RectF but don't rely on it.
        val left = min(region.left, region.right) - padPt
        // Every edge moves outward by padPt. A region from x 10 to 50 with the default pad of 4
        // spans 6 to 54, so it is 48pt wide.
        val right = max(region.left, region.right) + padPt
        // PDF y grows upward, so the larger y is the top and gets the pad added, while the smaller
        // y loses it.
        val top = max(region.top, region.bottom) + padPt
        val bottom = min(region.top, region.bottom) - padPt
        // These sizes include both pads. A 40 by 20 point region becomes 48 by 28 with the default
        // pad.
        val widthPt = right - left
        val heightPt = top - bottom
        // With a non-negative pad each size is at least 2 * padPt, so only a zero pad on an empty
        // region or a negative pad reaches this check with a size at or below zero.
        if (widthPt <= 0f || heightPt <= 0f || pxPerPoint <= 0f) return null
        // clamp the longest edge to MAX_SIDE_PX.
        val longEdge = max(widthPt, heightPt) * pxPerPoint
        // Scaling by MAX_SIDE_PX / longEdge keeps the aspect ratio. E.g. a 1000pt long edge at 10
        // px/pt is 10000px, so scale becomes 6 and that edge is 6000px.
        val scale = if (longEdge > MAX_SIDE_PX) pxPerPoint * (MAX_SIDE_PX / longEdge) else pxPerPoint
        // toInt truncates, so a bitmap edge may be up to one pixel short of widthPt * scale.
        val bitmapW = (widthPt * scale).toInt()
        val bitmapH = (heightPt * scale).toInt()
        // A tiny region at a small scale can truncate to zero pixels even after the point check
        // passes.
        if (bitmapW <= 0 || bitmapH <= 0) return null
        // The y0 origin flips PDF's bottom-up y into top-down pixels, measured from the padded
        // top.
        val viewport = PdfViewport(
            pageIndex = pageIndex,
            scale = scale,
            offsetX = left * scale,
            offsetY = (pageHeight - top) * scale,
            width = bitmapW,
            height = bitmapH,
        )
        // The viewport's offsets are the padded left and top edges in pixels, so the keep box
        // below is measured from the bitmap's own corner. A null from the document is passed on
        // unchanged.
        val full = doc.render(viewport) ?: return null
        if (shown == null) return full
        // whole-pixel bounds: round lower edges up and upper edges down so
        // only pixels inside [shown] are kept.
        val keepLeft = ceil((min(shown.left, shown.right) - left) * scale).toInt()
        // Floor on the upper edges and ceil on the lower ones keep only pixels wholly inside
        // shown. E.g. shown.left - left = 4.2pt at scale 2 gives keepLeft = ceil(8.4) = 9.
        val keepRight = floor((max(shown.left, shown.right) - left) * scale).toInt()
        // Rows count down from the padded top edge, because PDF y grows upward while bitmap rows
        // grow downward.
        val keepTop = ceil((top - max(shown.top, shown.bottom)) * scale).toInt()
        // For example, with a padded top of 104, shown's lower y at 50 and scale 2, this is
        // floor(108) = 108, which is the first row no longer kept.
        val keepBottom = floor((top - min(shown.top, shown.bottom)) * scale).toInt()
        // The box is exclusive at its right and bottom. When shown reaches beyond the padded area,
        // the bounds can be negative or larger than the bitmap, and paperOutside accepts both.
        return paperOutside(full, keepLeft, keepTop, keepRight, keepBottom)
    }

    /** opaque pixel, 0xAARRGGBB — the paper a cleaned crop floats on. */
    private const val PAPER_ARGB = -1

    /** Repaints every pixel outside [x0, x1) x [y0, y1) paper-white; returns
     * [image] unchanged when that box covers the whole image. */
    internal fun paperOutside(
        image: ImageBitmap,
        x0: Int,
        y0: Int,
        x1: Int,
        y1: Int,
    ): ImageBitmap {
        // The size is taken from the image itself, so the loops below match the pixels that were
        // actually rendered.
        val width = image.width
        val height = image.height
        // When the kept box reaches or passes every image edge, nothing would be repainted, so the
        // copy is skipped.
        if (x0 <= 0 && y0 <= 0 && x1 >= width && y1 >= height) return image
        // There is one ARGB Int per pixel in row-major order, so pixel (x, y) sits at y * width +
        // x.
        val pixels = IntArray(width * height)
        image.readPixels(pixels)
        for (y in 0 until height) {
            val rowBase = y * width
            // Rows outside [y0, y1) are whitened across their full width. Inside that band only
            // the columns outside [x0, x1) are whitened.
            val rowKept = y in y0 until y1
            for (x in 0 until width) {
                // Bounds outside the image still work, since only indices inside 0 until width are
                // visited.
                if (!rowKept || x < x0 || x >= x1) pixels[rowBase + x] = PAPER_ARGB
            }
        }
        // A fresh ARGB image is built and filled, so the render passed in is never modified.
        return BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
            .apply { setRGB(0, 0, width, height, pixels, 0, width) }
            .toComposeImageBitmap()
    }

    /** dpi -> px-per-point factor (72 points per inch). */
    fun scaleFor(dpi: Int): Float = dpi / 72f
}
