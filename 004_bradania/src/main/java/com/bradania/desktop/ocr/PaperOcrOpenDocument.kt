package com.bradania.desktop.ocr

import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.PdfiumEngine

import java.io.File

/** Open the document with the password from the password provider. */
internal suspend fun PaperOcr.openDocument(file: File): OpenPdfDocument =
    PdfiumEngine.open(file, password())
