package com.bradania.desktop.export

import com.bradania.mendeley.pdf.OpenPdfDocument
import java.io.File

/** Writes the figures/tables sidecars; returns the extraction result. */
internal suspend fun PaperExport.writeFigureTables(
    document: OpenPdfDocument,
    figuresDir: File,
    dpi: Int,
): FigureTableExtractor.Result =
    FigureTableExtractor.writeAll(document, paper, figuresDir, dpi)
