/*
 * Builds a plan for moving stored annotations onto changed document content. `plan` checks each
 * subject in turn. It skips anchors that lack a source hash or already match the current content
 * hash, and resolves the rest against the document. Each resolved subject gets new positions:
 * point placement for point-anchored kinds, selection rects (or line quads as a fallback) for text
 * ranges, or the block's own quads otherwise. Subjects that fail to resolve or end up with no
 * positions are listed as unresolved. The rest become moves whose new anchor is stamped with the
 * current hash, and selection rects come from the caller's `SelectionRects`.
 */
package com.bradania.mendeley.annotations

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object AnchorReanchoring {

    /**
     * Moves and unresolved ids keep the order of `subjects`, and `untouched` counts only the
     * skipped anchors.
     */
    suspend fun plan(
        subjects: List<AnchorSubject>,
        document: AnchorDocument,
        contentSha1: String,
        selectionRects: SelectionRects
    ): ReanchorPlan {
        val moves = mutableListOf<ReanchorPlan.Move>()
        val unresolved = mutableListOf<String>()
        var untouched = 0
        for (subject in subjects) {
            val anchor = subject.anchor
            // Anchors without a source hash, or already made for this content, need no move.
            if (anchor == null || anchor.sourceContentSha1.isEmpty() || anchor.sourceContentSha1 == contentSha1) {
                untouched++
                continue
            }
            val resolved = StructuralAnchorResolver.resolve(anchor, document)
            if (resolved == null) {
                unresolved.add(subject.id)
                continue
            }
            val block = resolved.block
            // Stays null for point and whole-block placements, so their new anchor carries no
            // range and keeps the old quote.
            var range: AnchorTextRange? = null
            val positions = when {
                ReadingAnnotationAnchor.isPointAnchored(subject.kind) -> pointPositions(subject, block)
                resolved.range != null -> {
                    range = resolved.range
                    // Fall back to whole-line quads when the PDF yields no selection rects.
                    selectionPositions(resolved.range, block.lineMap, selectionRects)
                        .ifEmpty { lineQuads(resolved.range, block) }
                }
                else -> block.quads
            }
            // Empty here means, for example, a point anchor whose block has no quads or whose
            // subject has no old position.
            if (positions.isEmpty()) {
                unresolved.add(subject.id)
                continue
            }
            val text = block.text
            // The quote is rebuilt from block text only when both a range and the block text
            // exist.
            val quote = if (range != null && text != null) {
                StructuralAnchorResolver.makeQuote(text, range)
            } else {
                anchor.quote
            }
            moves.add(
                ReanchorPlan.Move(
                    subject.id,
                    positions,
                    StructuralAnchor(
                        block.id,
                        block.fingerprint,
                        block.sectionPath,
                        range,
                        quote,
                        contentSha1
                    ),
                    resolved.confidence
                )
            )
        }
        return ReanchorPlan(moves, unresolved, untouched)
    }

    /**
     * Intersects the range with each line's span in block text and asks for rects over the
     * matching PDF characters. Example: range 10 to 20 and a line at offset 15 with length 10 and
     * pdfStartIndex 100 give a=15, b=20 and chars 100..104.
     */
    private suspend fun selectionPositions(
        range: AnchorTextRange,
        lineMap: List<AnchorLine>,
        selectionRects: SelectionRects
    ): List<AnnotationPosition> {
        if (range.length <= 0) return emptyList()
        val out = mutableListOf<AnnotationPosition>()
        for (line in lineMap) {
            // A negative start index marks a line with no PDF character mapping, so it is skipped.
            if (line.pdfStartIndex < 0) continue
            val lineStart = line.blockTextOffset
            val a = max(range.location, lineStart)
            val b = min(range.end, lineStart + line.utf16Length)
            if (b <= a) continue
            // Map the block-text overlap onto the PDF character indices of this line.
            val chars = (line.pdfStartIndex + (a - lineStart))..(line.pdfStartIndex + (b - lineStart) - 1)
            // Rects with zero width or zero height are dropped.
            out += selectionRects.rects(line.pageIndex, chars).filter {
                abs(it.bottomRightX - it.topLeftX) > 0.0 && abs(it.topLeftY - it.bottomRightY) > 0.0
            }
        }
        return out
    }

    /**
     * Keeps the old annotation's width and height and pins its top to the first quad of the block.
     * With an old 20×20 box and a first quad top at 700, the result spans 700 down to 680.
     */
    private fun pointPositions(subject: AnchorSubject, block: AnchorBlock): List<AnnotationPosition> {
        val first = block.quads.firstOrNull() ?: return emptyList()
        val old = subject.positions.firstOrNull() ?: return emptyList()
        val width = abs(old.bottomRightX - old.topLeftX)
        val height = abs(old.topLeftY - old.bottomRightY)
        // Sticky notes are placed just right of the block, other point annotations at its left edge.
        val x = if (subject.kind == "sticky_note") first.bottomRightX + 14 else first.topLeftX
        val top = first.topLeftY
        return listOf(AnnotationPosition(x, top, x + width, top - height, first.page))
    }

    /**
     * Treats `block.quads` as index-aligned with `lineMap`: a line overlapping the range maps to
     * the quad at the same index, and lines past the quad count are dropped.
     */
    private fun lineQuads(range: AnchorTextRange, block: AnchorBlock): List<AnnotationPosition> =
        block.lineMap.mapIndexedNotNull { index, line ->
            val lineEnd = line.blockTextOffset + line.utf16Length
            if (max(range.location, line.blockTextOffset) < min(range.end, lineEnd) && index < block.quads.size) {
                block.quads[index]
            } else {
                null
            }
        }

    /**
     * Returns rects for the given page and inclusive range of PDF character indices.
     */
    interface SelectionRects {
        suspend fun rects(pageIndex: Int, chars: IntRange): List<AnnotationPosition>
    }
}
