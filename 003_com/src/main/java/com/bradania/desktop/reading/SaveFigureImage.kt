package com.bradania.desktop.reading

import androidx.compose.ui.graphics.ImageBitmap

import com.bradania.desktop.export.FigureTableExtractor
import com.bradania.desktop.reader.RegionRender
import com.bradania.mendeley.pdf.OpenPdfDocument
import com.bradania.mendeley.ui.AppPrefs

/** Render the figure at the user's figure DPI for saving to a file. */
internal suspend fun saveFigureImage(doc: OpenPdfDocument, e: FigureTableExtractor.Extract): ImageBitmap? =
    RegionRender.render(doc, e.pageIndex, e.region, RegionRender.scaleFor(AppPrefs.figureDpi))
