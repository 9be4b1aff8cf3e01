/*
 * Re-anchors annotations to a new document. For each subject whose anchor was made against other
 * content, it resolves the structural anchor against the document and works out new quads. It then
 * builds a fresh anchor stamped with the current content hash. Point annotations get one quad
 * placed from the block's first quad. Text ranges get caller-supplied selection rectangles through
 * the block's line map, falling back to whole line quads. Anchors without a range take all the
 * block's quads. The plan collects the moves, the ids that could not be placed, and a count of
 * untouched subjects.
 */
package com.bradania.zotero.annotations

import com.bradania.zotero.reading.LinePdfMap
import kotlin.math.abs
import com.bradania.mendeley.annotations.AnchorDocument
import com.bradania.mendeley.annotations.AnnotationPosition
import com.bradania.mendeley.annotations.AnchorBlock
import com.bradania.mendeley.annotations.AnchorLine
import com.bradania.mendeley.annotations.AnchorTextRange
import com.bradania.mendeley.annotations.ReadingAnnotationAnchor
import com.bradania.mendeley.annotations.ReanchorPlan
import com.bradania.mendeley.annotations.StructuralAnchor
import com.bradania.mendeley.annotations.StructuralAnchorResolver

/**
 * Plans new positions and anchors for annotations whose structural anchor was made against other content.
 * Selection quads are supplied by the caller through [SelectionRects].
 */
object AnchorReanchoring {
    /**
     * The caller maps a page and a range of PDF character indices to rectangles; rectangles with
     * zero width or height are discarded by selectionPositions.
     */
    interface SelectionRects {
        suspend fun rects(pageIndex: Int, chars: IntRange): List<AnnotationPosition>
    }

    /**
     * Subjects without an anchor, without a source hash or already made against [contentSha1] are counted as
     * untouched; the others are resolved against [document] and either moved or reported as unresolved.
     */
    suspend fun plan(
        subjects: List<AnchorSubject>,
        document: AnchorDocument,
        contentSha1: String,
        selectionRects: SelectionRects,
    ): ReanchorPlan {
        val moves = mutableListOf<ReanchorPlan.Move>()
        val unresolved = mutableListOf<String>()
        var currentOrLegacy = 0

        for (subject in subjects) {
            val anchor = subject.anchor
            if (anchor == null || anchor.sourceContentSha1.isEmpty() || anchor.sourceContentSha1 == contentSha1) {
                currentOrLegacy++
                continue
            }
            // A null match leaves the annotation where it is and reports its id as unresolved.
            val match = StructuralAnchorResolver.resolve(anchor, document)
            if (match == null) {
                unresolved.add(subject.id)
                continue
            }
            val block = match.block
            val quads: List<AnnotationPosition>
            val resolvedRange: AnchorTextRange?
            if (ReadingAnnotationAnchor.isPointAnchored(subject.kind)) {
                resolvedRange = null
                quads = pointPositions(subject, block)
            } else {
                val matchRange = match.range
                if (matchRange != null) {
                    resolvedRange = matchRange
                    val selectedQuads = selectionPositions(matchRange, block.lineMap, selectionRects)
                    // Used when no usable selection rectangles came back, for example when every
                    // overlapping line has a negative pdfStartIndex.
                    quads = selectedQuads.ifEmpty { lineQuads(matchRange, block) }
                } else {
                    resolvedRange = null
                    quads = block.quads
                }
            }
            // An empty result can come from a block without quads or a point subject without an
            // original position; the subject is reported as unresolved rather than moved with no
            // positions.
            if (quads.isEmpty()) {
                unresolved.add(subject.id)
                continue
            }
            val text = block.text
            // The quote is rebuilt from block text only when both a range and text exist;
            // otherwise the old quote is kept.
            val quote = if (resolvedRange != null && text != null) {
                StructuralAnchorResolver.makeQuote(text, resolvedRange)
            } else {
                anchor.quote
            }
            // Stamping contentSha1 here means a later plan against the same content counts this
            // annotation as current.
            moves.add(
                ReanchorPlan.Move(
                    annotationId = subject.id,
                    positions = quads,
                    anchor = StructuralAnchor(
                        blockID = block.id,
                        blockFingerprint = block.fingerprint,
                        sectionPath = block.sectionPath,
                        range = resolvedRange,
                        quote = quote,
                        sourceContentSha1 = contentSha1,
                    ),
                    confidence = match.confidence,
                ),
            )
        }
        return ReanchorPlan(moves, unresolved, currentOrLegacy)
    }

    /**
     * Each line's range is clipped in block-text offsets and made line-relative, then turned into
     * PDF character ranges that allow for inserted spaces and omitted characters. For example, a
     * line at offset 10 with length 20 and a range from 15 to 40 intersect at 15 until 30, which
     * becomes 5 to 20 within the line.
     */
    private suspend fun selectionPositions(
        range: AnchorTextRange,
        lineMap: List<AnchorLine>,
        selectionRects: SelectionRects,
    ): List<AnnotationPosition> {
        if (range.length <= 0) return emptyList()
        val quads = mutableListOf<AnnotationPosition>()
        for (line in lineMap) {
            // A negative start means the line has no PDF characters to map.
            if (line.pdfStartIndex < 0) continue
            val lineStart = line.blockTextOffset
            val intersection =
                maxOf(range.location, lineStart) until minOf(range.end, lineStart + line.utf16Length)
            if (intersection.isEmpty()) continue
            for (segment in LinePdfMap.ranges(
                line.pdfStartIndex,
                intersection.start - lineStart,
                intersection.endExclusive - lineStart,
                line.insertedSpaces,
                line.omittedCharacters,
            )) {
                quads.addAll(selectionRects.rects(line.pageIndex, segment).filter {
                    abs(it.bottomRightX - it.topLeftX) > 0.0 && abs(it.topLeftY - it.bottomRightY) > 0.0
                })
            }
        }
        return quads
    }

    /**
     * Keeps the width and height of the first original position and moves its top-left corner. For
     * a 20 by 20 sticky note and a block quad at (100, 700) with bottomRightX 300, the result is
     * (314, 700) to (334, 680).
     */
    private fun pointPositions(subject: AnchorSubject, block: AnchorBlock): List<AnnotationPosition> {
        val anchor = block.quads.firstOrNull() ?: return emptyList()
        val original = subject.positions.firstOrNull() ?: return emptyList()
        val width = abs(original.bottomRightX - original.topLeftX)
        val height = abs(original.topLeftY - original.bottomRightY)
        // Sticky notes sit just right of the block's first quad; other point annotations at its left edge.
        val x = if (subject.kind == "sticky_note") anchor.bottomRightX + 14.0 else anchor.topLeftX
        val y = anchor.topLeftY
        return listOf(AnnotationPosition(x, y, x + width, y - height, anchor.page))
    }

    /**
     * Assumes block.quads lines up with lineMap by index; overlapping lines past the end of quads
     * are dropped.
     */
    private fun lineQuads(range: AnchorTextRange, block: AnchorBlock): List<AnnotationPosition> {
        return block.lineMap.mapIndexedNotNull { index, line ->
            val lineStart = line.blockTextOffset
            val lineEnd = lineStart + line.utf16Length
            val intersects = maxOf(range.location, lineStart) < minOf(range.end, lineEnd)
            if (intersects && index < block.quads.size) block.quads[index] else null
        }
    }
}
