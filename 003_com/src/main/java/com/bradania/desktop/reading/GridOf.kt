package com.bradania.desktop.reading

import com.bradania.desktop.export.FigureTableExtractor
import com.bradania.mendeley.pdf.OpenPdfDocument
import com.bradania.mendeley.pdf.TableGrid

/** Run table-to-grid extraction off the main thread. */
internal suspend fun gridOf(doc: OpenPdfDocument, e: FigureTableExtractor.Extract): TableGrid =
    FigureTableExtractor.tableGrid(doc, e)
