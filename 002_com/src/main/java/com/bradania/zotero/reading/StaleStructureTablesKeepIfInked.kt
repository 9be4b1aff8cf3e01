package com.bradania.zotero.reading

import com.bradania.zotero.pdf.PdfContentHash

import java.io.File
import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reduces a stale AST into structure tables and keeps them in the PDF's directory, but only when the
 * PDF carries reading ink and has a non-empty content hash. Any failure yields null.
 */
internal suspend fun StaleStructureTables.keepIfInked(
    pdf: File,
    staleAst: ByteArray,
    version: Int,
    prepare: (ByteArray) -> ByteArray,
    now: Instant,
    capturedBy: String,
    savedAtMs: Double?,
): File? = withContext(Dispatchers.IO) {
    // Any exception, including from reduce or keep, turns into null instead of propagating.
    runCatching {
        // Checking for ink first avoids hashing and reducing PDFs whose tables would never be
        // kept.
        if (!hasReadingInk(pdf)) return@runCatching null
        val hash = PdfContentHash.sha1(pdf)
        // An empty hash cannot identify the content, so nothing is kept under it.
        if (hash.isEmpty()) return@runCatching null
        val tables = reduce(staleAst, version, hash, prepare, now, capturedBy, savedAtMs)
        keep(tables, directoryFor(pdf))
    }.getOrNull()
}
