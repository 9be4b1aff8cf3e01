package com.bradania.zotero.pdf

import android.util.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import com.bradania.desktop.reader.RenderBudget
import java.lang.foreign.MemorySegment
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

class OpenPdfDocument {

    suspend fun renderTile(
        pageIndex: Int,
        scale: Float,
        left: Int,
        top: Int,
        width: Int,
        height: Int,
        wanted: () -> Boolean = { true },
        withoutFileAnnotations: Boolean = false,
    ): ImageBitmap? {
        if (width <= 0 || height <= 0) return null
        val size = pageSizePoints(pageIndex)
        val pair = exactPageSize(pageIndex) ?: return null
        val exactWidth = pair.first
        val exactHeight = pair.second
        if (size.width <= 0 || size.height <= 0 || exactWidth <= 0.0f || exactHeight <= 0.0f) return null
        val drawW = (size.width * scale).toInt()
        val drawH = (size.height * scale).toInt()
        // The tile is drawn by offsetting the full page render by -left, -top, so only the window
        // [left, left+width) x [top, top+height) of a drawW x drawH page lands in the bitmap; e.g.
        // scale 2 on a 612-point-wide page gives drawW 1224.
        val function2: (MemorySegment, MemorySegment) -> Unit = { page, bitmap ->
            drawing(page, withoutFileAnnotations) {
                // The bitmap is filled with opaque white first because the page render only paints
                // content, and fresh pixels would otherwise show through.
                fill(bitmap, 0, 0, width, height, -1)
                PdfiumNative.fpdfRenderPageBitmap
                    ?.invoke(bitmap, page, -left, -top, drawW, drawH, 0, 16)
            }
        }
        return intoBitmap(pageIndex, width, height, wanted, function2)
    }

    private suspend fun intoBitmap(
        pageIndex: Int,
        width: Int,
        height: Int,
        wanted: () -> Boolean,
        draw: (MemorySegment, MemorySegment) -> Unit,
    ): ImageBitmap? {
        try {
            val bitmap = Bitmap()
            val info = ImageInfo(
                width,
                height,
                ColorType.BGRA_8888,
                ColorAlphaType.PREMUL,
            )
            // On a failed allocation, cached renders are relieved once and the allocation is
            // retried; a second failure yields null rather than an exception.
            if (!bitmap.allocPixels(info)) {
                RenderBudget.store.relieve()
                if (!bitmap.allocPixels(info)) {
                    bitmap.close()
                    return null
                }
            }
            val function: () -> Boolean = function@ {
                try {
                    // wanted is checked inside the Pdfium section so a tile that is no longer
                    // needed is skipped before any page work.
                    if (!wanted()) return@function false
                    val handle = page(pageIndex) ?: return@function false
                    val pixmap = bitmap.peekPixels() ?: return@function false
                    // The Pdfium bitmap wraps the Skia pixel memory directly, so the render writes
                    // into the Skia bitmap without a copy; the stride passed is Skia's rowBytes.
                    val pixels = MemorySegment.ofAddress(pixmap.addr)
                    val target = PdfiumNative.bitmapCreateEx
                        .invoke(width, height, 4, pixels, bitmap.rowBytes) as MemorySegment
                    pixmap.close()
                    if (PdfiumNative.isNull(target)) return@function false
                    try {
                        draw(handle.page, target)
                    } finally {
                        // The Pdfium bitmap only borrows the pixels, so it is destroyed after
                        // drawing while the Skia bitmap keeps ownership.
                        PdfiumNative.bitmapDestroy.invoke(target)
                    }
                    true
                } catch (undeclared: Throwable) {
                    throw rethrow(undeclared)
                }
            }
            var success = false
            try {
                success = pdfium { function() } == true
            } catch (e: Throwable) {
                // The bitmap is closed on every failing path so its pixel memory is not held by a
                // result that is never returned.
                if (!success) bitmap.close()
                throw e
            }
            if (!success) {
                bitmap.close()
                return null
            }
            // Skia must be told the pixels changed, since they were written behind its back
            // through the raw address.
            bitmap.notifyPixelsChanged()
            bitmap.setImmutable()
            return bitmap.asComposeImageBitmap()
        } catch (undeclared: Throwable) {
            throw rethrow(undeclared)
        }
    }

    private fun fill(target: MemorySegment, left: Int, top: Int, width: Int, height: Int, argb: Int) {
        try {
            val invoke = PdfiumNative.bitmapFillRect.invoke(
                target,
                left,
                top,
                width,
                height,
                PdfiumNative.cLong(argb.toLong() and 0xffffffffL),
            ) as Int
        } catch (undeclared: Throwable) {
            throw rethrow(undeclared)
        }
    }

    private fun <T> drawing(page: MemorySegment, withoutFileAnnotations: Boolean, draw: () -> T): T {
        if (!withoutFileAnnotations) return draw()
        val table = annotationTable(page)
        val plan = if (table != null) FileAnnotations.plan(table) else null
        // Flags are changed only when the plan has work, and restored in finally so the page's
        // annotations are left as found even if drawing throws.
        if (plan != null && !plan.isEmpty()) {
            setAnnotationFlags(page, plan.hide)
            try {
                return draw()
            } finally {
                setAnnotationFlags(page, plan.restore)
            }
        }
        return draw()
    }

    // Two entries per annotation: subtype and flags, left at -1 when the annotation can't be opened.
    private fun annotationTable(page: MemorySegment): IntArray? {
        try {
            val api = PdfiumNative.annot ?: return null
            // The count is clamped so a bad or negative value cannot size a huge or invalid table.
            val count = (api.count.invoke(page) as Int).coerceIn(0, 65536)
            val table = IntArray(count * 2) { -1 }
            for (index in 0 until count) {
                val annot = api.get.invoke(page, index) as MemorySegment
                if (PdfiumNative.isNull(annot)) {
                    continue
                }
                try {
                    table[2 * index] = api.subtype.invoke(annot) as Int
                    table[2 * index + 1] = api.getFlags.invoke(annot) as Int
                } finally {
                    api.close.invoke(annot)
                }
            }
            return table
        } catch (undeclared: Throwable) {
            throw rethrow(undeclared)
        }
    }

    // pairs holds annotation index and new flags alternately.
    private fun setAnnotationFlags(page: MemorySegment, pairs: IntArray) {
        try {
            val api = PdfiumNative.annot ?: return
            // Stepping to size - 1 skips a trailing index with no flags value when the array
            // length is odd.
            val progression = (0 until pairs.size - 1).step(2)
            for (i in progression) {
                val annot = api.get.invoke(page, pairs[i]) as MemorySegment
                if (!PdfiumNative.isNull(annot)) {
                    try {
                        val invoke = api.setFlags.invoke(annot, pairs[i + 1]) as Int
                    } finally {
                        api.close.invoke(annot)
                    }
                }
            }
        } catch (undeclared: Throwable) {
            throw rethrow(undeclared)
        }
    }

    suspend fun renderThumbnail(
        pageIndex: Int,
        widthPx: Int,
        withoutFileAnnotations: Boolean = false,
    ): ImageBitmap? {
        val size = pageSizePoints(pageIndex)
        if (size.width <= 0) return null
        // Height keeps the page aspect ratio in Long arithmetic to avoid overflow; e.g. width 200
        // on a 612 x 792 page gives 258, and never less than 1.
        val heightPx = (widthPx.toLong() * size.height / size.width)
            .toInt()
            .coerceAtLeast(1)
        val viewport = PdfViewport.fit(pageIndex, size, widthPx, heightPx)
        return render(viewport, withoutFileAnnotations = withoutFileAnnotations)
    }

    companion object
}
