package com.bradania.desktop.reader

import com.bradania.desktop.cite.CitationResolver
import com.bradania.desktop.cite.PaperCitations
import com.bradania.desktop.reading.ReadingEnvelope
import com.bradania.desktop.reading.ReadingItem
import com.bradania.mendeley.pdf.OpenPdfDocument
import com.bradania.mendeley.reading.LineJoinRecords
import com.bradania.mendeley.reading.ReadingAstCache
import com.bradania.mendeley.reading.SourceBlock
import java.io.File
import kotlin.jvm.internal.Ref

/** Reading structure: load the paper's prepared reading AST, prepare the
 *  line-join envelope and install text anchoring from it, then parse the
 *  reading items and sources. Citations fail soft to EMPTY and slot figures
 *  to an empty list. */
internal suspend fun loadStructure(doc: OpenPdfDocument, state: ReaderState, structure: Ref.ObjectRef<String>): Triple<List<ReadingItem>, Map<String, SourceBlock>, Pair<Map<Int, List<FigureMention>>, List<SlotFigure>>> {
    // The AST is read through a cache kept under the context's cache directory in a "reading"
    // subfolder, keyed by the paper's file id and file.
    val ast = ReadingAstCache.astJson(doc, state.paper.fileId, state.paper.file, File(state.context.cacheDir, "reading"))
    val envelope = LineJoinRecords.prepare(ast, CoreCompat::readingPrepare)
    // The SAME envelope drives both text re-anchoring and the item model.
    state.session.anchoring.adopt(envelope)
    state.readingEnvelope = envelope
    val (items, astJson, sources) = ReadingEnvelope.parseWithSources(envelope)
    // The raw AST JSON is handed back through the caller's ref, so the caller sees it even though
    // it is not in the returned triple.
    structure.element = astJson
    // The paper's extracted references; a failure falls back to EMPTY.
    val citations = state.citations
    val resolved = runCatching { PaperCitations.read(astJson, doc) }
    // Any exception from reading citations is swallowed here, and the resolver is given EMPTY, so
    // loading never fails on references.
    citations.adopt(resolved.getOrDefault(CitationResolver.EMPTY))
    // Slot figures fall back to an empty list; figure mentions are parsed directly.
    val slots = runCatching { SlotFigures.parse(astJson) }.getOrDefault(emptyList())
    // FigureMentions.parse is not wrapped, so an exception from it still propagates out of
    // loading.
    return Triple(items, sources, FigureMentions.parse(astJson) to slots)
}
