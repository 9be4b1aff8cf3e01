package com.bradania.desktop.reader

import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.desktop.reader.NoteSource
import com.bradania.zotero.reading.ReadingItem

/** The page is clamped to zero or above; an empty file id is kept as null. */
private fun NoteSource.Companion.of(
    paper: OpenPaper, page: Int, mode: NoteSource.Mode,
    annotationId: String? = null, blockId: String? = null, range: IntRange? = null,
): NoteSource = NoteSource(
    paper.documentId, page.coerceAtLeast(0), paper.fileId.takeIf { it.isNotEmpty() },
    paper.filehash, paper.groupId, mode, annotationId, blockId, range,
)

// == PDF and annotation origins ============================================
fun NoteSource.Companion.pdfSelection(paper: OpenPaper, page: Int, range: IntRange): NoteSource =
    of(paper, page, NoteSource.Mode.PDF, range = range)

/**
 * Has no range or block, so the source points at the whole page.
 */
fun NoteSource.Companion.pdfPage(paper: OpenPaper, page: Int): NoteSource =
    of(paper, page, NoteSource.Mode.PDF)

/**
 * The first listed page wins over the row's stored page; the anchor range is carried only in
 * READING mode, while the block id is always passed.
 */
fun NoteSource.Companion.annotation(
    paper: OpenPaper, row: StoredHighlight, pages: List<Int>, mode: NoteSource.Mode,
): NoteSource = of(paper, pages.firstOrNull() ?: row.pageIndex, mode, annotationId = row.id,
    blockId = row.anchorBlockId,
    range = if (mode == NoteSource.Mode.READING) row.anchorRange else null)

// == Reading origins ========================================================

/** A live selection in the block's own text space. */
fun NoteSource.Companion.readingSelection(
    paper: OpenPaper, blockId: String, range: IntRange, page: Int,
): NoteSource = of(paper, page, NoteSource.Mode.READING, blockId = blockId, range = range)

/** A whole reading block; the page defaults to the item's 1-based source page, made 0-based. */
fun NoteSource.Companion.block(
    paper: OpenPaper, item: ReadingItem, page: Int = item.sourcePage!! - 1,
): NoteSource = of(paper, page, NoteSource.Mode.READING, blockId = item.sourceBlockId)
