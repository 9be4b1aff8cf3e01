package com.bradania.desktop.reader

import android.graphics.RectF
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toPixelMap
import com.bradania.mendeley.pdf.OpenPdfDocument
import com.bradania.mendeley.pdf.PdfViewport
import com.bradania.mendeley.translation.SlidePaintGrounds

/**
 * Builds paint grounds that rasterize a page of [document] at the requested
 * scale and map its media box corners into view pixels.
 */
fun slidePaintGrounds(document: OpenPdfDocument): SlidePaintGrounds =
    SlidePaintGrounds(
        paintGround = { page, scale ->
            val size = document.pageSizePoints(page)
            val width = (size.width * scale)
                .toInt()
                .coerceAtLeast(1)
            val height = (size.height * scale)
                .toInt()
                .coerceAtLeast(1)
            val viewport = PdfViewport.fit(page, size, width, height)
            val box = document.mediaBox(page)
                ?: return@SlidePaintGrounds null
            val origin = document.pointToView(viewport, box.left, box.bottom)
                ?: return@SlidePaintGrounds null
            val xEnd = document.pointToView(viewport, box.right, box.bottom)
                ?: return@SlidePaintGrounds null
            val yEnd = document.pointToView(viewport, box.left, box.top)
                ?: return@SlidePaintGrounds null
            val bitmap = document.render(viewport, opaque = true)
                ?: return@SlidePaintGrounds null
            val pixelMap = bitmap.toPixelMap()
            val argb = IntArray(bitmap.width * bitmap.height)
            for (i in argb.indices) {
                // Pixels are stored row-major, so index i maps to column i % width and row i /
                // width; with width 4, index 9 is (1, 2).
                val x = i % bitmap.width
                // Integer division gives the row; the array length is width * height, so y always
                // stays below height.
                val y = i / bitmap.width
                // Keep only the RGB channels; alpha is dropped.
                argb[i] = pixelMap[x, y].toArgb() and 0xFFFFFF
            }
            SlidePaintGrounds.Raster(
                argb,
                bitmap.width,
                bitmap.height,
                scale,
                SlidePaintGrounds.spanning(
                    box.left,
                    box.bottom,
                    box.right,
                    box.top,
                    origin,
                    xEnd,
                    yEnd,
                ),
            )
        },
        pageSize = { page ->
            val size = document.pageSizePoints(page)
            size.width.toFloat() to size.height.toFloat()
        },
    )

/** Maps a page-space point to the top-left corner of its view rect, or null if it can't be mapped. */
private suspend fun OpenPdfDocument.pointToView(
    viewport: PdfViewport,
    x: Float,
    y: Float,
): Pair<Double, Double>? =
    pageRectToView(viewport, RectF(x, y, x, y))
        ?.let { it.left.toDouble() to it.top.toDouble() }
