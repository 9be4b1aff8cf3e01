/*
 * Builds the reader's structured view of an open PDF: a reading AST is joined into an envelope,
 * which then feeds anchoring, item parsing, citations and figure data. The anchoring session and
 * the citations on the receiver adopt their results as side effects. The nested return carries the
 * items, the source blocks, the figure mentions with the slot figures, and the anchor document
 * with the envelope.
 */
package com.bradania.desktop.reader

import com.bradania.desktop.cite.CitationResolver
import com.bradania.desktop.cite.PaperCitations
import com.bradania.desktop.reading.ReadingEnvelope
import com.bradania.desktop.reading.ReadingItem
import com.bradania.mendeley.annotations.AnchorDocument
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.mendeley.reading.LineJoinRecords
import com.bradania.zotero.reading.ReadingAstCache
import com.bradania.zotero.reading.SourceBlock

import java.io.File

internal suspend fun ReaderState.readStructure(
    doc: OpenPdfDocument,
): Pair<Triple<List<ReadingItem>, Map<String, SourceBlock>, Pair<Map<Int, List<FigureMention>>, List<SlotFigure>>>, Pair<AnchorDocument?, String>> {
    // Passes the paper's file id, the file and a reading directory under the cache dir.
    val ast = ReadingAstCache.astJson(
        doc, paper.fileId, paper.file, File(context.cacheDir, "reading")
    )
    val envelope = LineJoinRecords.prepare(ast, CoreCompat::joinLines)
    // The anchoring structure is adopted against the same envelope the reader parses.
    val structure = session.anchoring.adopt(envelope)
    val (items, astJson, sources) = ReadingEnvelope.parseWithSources(envelope)
    // Citations resolve from the same AST; a failed read falls back to no citations.
    citations.adopt(
        runCatching { PaperCitations.read(astJson, doc) }
            .getOrDefault(CitationResolver.EMPTY)
    )
    // A failed slot-figure parse yields an empty list, but figure-mention parsing is not guarded,
    // so its failure propagates.
    val slotFigures = runCatching { SlotFigures.parse(astJson) }.getOrDefault(emptyList())
    // The anchor document is null when adoption returned no structure.
    return Triple(items, sources, FigureMentions.parse(astJson) to slotFigures) to
        (structure?.document to envelope)
}
