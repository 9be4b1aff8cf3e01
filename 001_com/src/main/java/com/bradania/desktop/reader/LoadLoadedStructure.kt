package com.bradania.desktop.reader

import com.bradania.desktop.cite.CitationResolver
import com.bradania.desktop.cite.PaperCitations
import com.bradania.desktop.reading.ReadingEnvelope
import com.bradania.mendeley.pdf.OpenPdfDocument
import com.bradania.mendeley.reading.LineJoinRecords
import com.bradania.mendeley.reading.ReadingAstCache
import com.bradania.zotero.reading.StructureMention

/**
 * Loads the reading structure of [doc]: the cached AST, its line-joined envelope, the
 * parsed items and sources, citations, figure mentions, spatial slots and structure mentions.
 */
internal suspend fun ReaderState.loadLoadedStructure(doc: OpenPdfDocument): ReaderState.LoadedStructure {
    val extracted = ReadingAstCache.astJson(
        doc, paper.fileId, paper.file, structureCacheDir,
    )
    // Joins the AST into visual lines through `CoreCompat.readingPrepare`.
    val envelope = LineJoinRecords.prepare(extracted, ReadingPrepareRef(CoreCompat))
    // The same envelope drives the highlight anchoring.
    session.anchoring.adopt(envelope)
    val (items, astJson, sources) = ReadingEnvelope.parseWithSources(envelope)
    // Citations, slots and structure mentions fall back to empty when parsing fails.
    citations.adopt(runCatching { PaperCitations.read(astJson, doc) }
        .getOrElse { CitationResolver.EMPTY })
    val mentionFigures = FigureMentions.parse(astJson)
    // Unlike citations and slots, FigureMentions.parse is not wrapped, so its failure propagates
    // to the caller.
    val spatialSlots = runCatching { SlotFigures.parse(astJson) }
        .getOrElse { emptyList() }
    val structureMentions = runCatching { StructureMention.mentions(astJson) }
        .getOrElse { emptyList() }
    return ReaderState.LoadedStructure(items, sources, mentionFigures, spatialSlots, astJson, envelope, structureMentions)
}
