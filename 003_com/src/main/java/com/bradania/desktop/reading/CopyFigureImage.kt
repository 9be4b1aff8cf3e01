package com.bradania.desktop.reading

import androidx.compose.ui.graphics.ImageBitmap

import com.bradania.desktop.export.FigureTableExtractor
import com.bradania.desktop.reader.RegionRender
import com.bradania.mendeley.pdf.OpenPdfDocument

/** Render the figure at 200 DPI for copying. */
internal suspend fun copyFigureImage(doc: OpenPdfDocument, e: FigureTableExtractor.Extract): ImageBitmap? =
    RegionRender.render(doc, e.pageIndex, e.region, RegionRender.scaleFor(200))
