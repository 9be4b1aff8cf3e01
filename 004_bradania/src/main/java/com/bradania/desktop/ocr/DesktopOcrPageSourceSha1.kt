package com.bradania.desktop.ocr

import com.bradania.zotero.pdf.PdfContentHash
import java.io.File

/** The SHA-1 of [file]'s content, or null when [PdfContentHash.sha1] returns an empty string. */
internal suspend fun contentSha1OrNull(file: File): String? =
    PdfContentHash.sha1(file).takeIf { it.isNotEmpty() }
