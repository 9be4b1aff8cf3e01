/*
 * Builds the reader's loaded structure for an open PDF in a fixed order. It fetches the cached
 * reading AST, prepares it, lets the session's anchoring adopt the prepared envelope, and then
 * parses blocks, AST JSON and sources from that envelope. Citations are adopted as a side effect,
 * and the figure-slot, footnote and structure-mention reads fall back to empty on failure.
 */
package com.bradania.desktop.reader

import com.bradania.desktop.cite.CitationResolver
import com.bradania.desktop.cite.PaperCitations
import com.bradania.desktop.reading.ReadingEnvelope
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.reading.ReadingAstCache
import com.bradania.zotero.reading.ReadingFootnoteLinks
import com.bradania.zotero.reading.StructureMention
import com.bradania.mendeley.reading.LineJoinRecords

/**
 * Extract → prepare → adopt one structure envelope, folding the
 * envelope-derived reads into the decided [ReaderState.LoadedStructure].
 */
internal suspend fun ReaderState.loadLoadedStructure(
    doc: OpenPdfDocument,
): ReaderState.LoadedStructure {
    // A missing AST aborts the whole load with an exception, so no partial structure is ever
    // returned.
    val ast = ReadingAstCache.astJson(doc, paper.fileId, paper.file, cacheDir = structureCacheDir)
        ?: throw IllegalStateException("no reading structure")
    val prepared = LineJoinRecords.prepare(ast, core = CoreCompat::readingPrepare)
    // Adopt may give null, which leaves anchors null without failing the load.
    val adopted = session.anchoring.adopt(prepared)
    val (blocks, astJson, sources) = ReadingEnvelope.parseWithSources(prepared)
    // Fail-open to EMPTY: a citation read failure must not block opening the PDF.
    citations.adopt(runCatching { PaperCitations.read(astJson, doc) }.getOrDefault(CitationResolver.EMPTY))
    // FigureMentions.parse is not wrapped, so an exception from it reaches the caller, unlike the
    // guarded reads below.
    return ReaderState.LoadedStructure(
        items = blocks,
        sources = sources,
        mentions = FigureMentions.parse(astJson),
        slotFigures = runCatching { SlotFigures.parse(astJson) }.getOrDefault(emptyList()),
        noteIds = runCatching { ReadingFootnoteLinks.noteIds(astJson) }.getOrDefault(emptySet()),
        anchors = adopted?.document,
        envelope = prepared,
        structureMentions = runCatching { StructureMention.mentions(astJson) }.getOrDefault(emptyList()),
    )
}
