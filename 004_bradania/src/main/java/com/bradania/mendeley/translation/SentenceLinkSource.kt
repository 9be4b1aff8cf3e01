/*
 * Links a translation unit back to its source text and on to page geometry. joined rebuilds the
 * unit's text from its source blocks as a ReadingTranslationUnits.Joined, whose pieces record
 * where each block's text sits in the joined string. stretches turns a range of that joined text
 * into ranges of each block's own text, and joinedOffset maps a single block offset the other way.
 * boxes then turns a block-text range into page boxes. It prefers exact bounds from the
 * selectionBounds callback and otherwise divides each line's rectangle with share, which handles
 * turned pages by working in an upright frame. Everything downstream depends on joined succeeding,
 * because only there are piece offsets checked against the unit's text.
 */
package com.bradania.mendeley.translation

import com.bradania.zotero.translation.ReadingTranslationUnit
import com.bradania.zotero.translation.ReadingTranslationUnits
import com.bradania.zotero.translation.TranslationPageTurns
import com.bradania.zotero.translation.TranslationSourceBlock

import android.graphics.RectF

import com.bradania.zotero.reading.LinePdfMap
import com.bradania.mendeley.reading.SourceBlock

import kotlin.math.max
import kotlin.math.min

/**
 * Joins a sentence's text from its source blocks and locates it on the page.
 */
object SentenceLinkSource {

    /**
     * The unit's text joined from its source blocks, or null when a block is
     * missing or the join does not reproduce the unit's text exactly.
     */
    fun joined(
        unit: ReadingTranslationUnit,
        itemsById: Map<String, TranslationSourceBlock>,
        seams: ReadingTranslationUnits.Seams
    ): ReadingTranslationUnits.Joined? {
        // mapNotNull drops ids with no entry in itemsById, so comparing the list sizes afterwards
        // is how a missing block is detected; the kept blocks follow the unit's blockIDs order.
        val blocks = unit.blockIDs.mapNotNull { itemsById[it] }
        // A missing block would leave gaps in the join, so the whole unit is dropped. No blocks at
        // all also gives null.
        if (blocks.size != unit.blockIDs.size || blocks.isEmpty()) return null
        // Null when the unit spans several blocks, so the list-item and caption branches only
        // apply to single-block units.
        val block = blocks.singleOrNull()
        // A unit with an item covers only part of one block, the part given by item.textRange.
        val item = unit.item
        val joined = if (item != null && block != null) {
            // re-extract the item's text from the stored block
            val piece = SlideListItems.piece(block, item.textRange)
            // The piece's text starts at zero, so the offsets in source count from the start of
            // the item rather than the start of the block.
            val source = ReadingTranslationUnits.joined(listOf(piece.id to piece.text), seams)
            // Example: for an item whose range starts at 40, a piece offset of 3 in the item text
            // becomes a blockOffset of 43, so later lookups address the whole block's text.
            source.copy(
                pieces = source.pieces.map {
                    // offsets shifted from the item's text into the block's text
                    it.copy(blockOffset = it.blockOffset + item.textRange.first)
                }
            )
        } else if (block != null && (block.type == "figure" || block.type == "table")) {
            // figures and tables join only their caption
            ReadingTranslationUnits.joined(listOf(block.id to block.captionText), seams)
        } else {
            // Units that span several blocks, and single blocks that are neither list items nor
            // figures or tables, join every block's full text through the seams in blockIDs order.
            ReadingTranslationUnits.joined(blocks.map { it.id to it.text }, seams)
        }
        // Null unless the rebuilt text matches the unit exactly. Every piece offset is only
        // meaningful against that same string.
        return joined.takeIf { it.text == unit.text }
    }

    /** One stretch of a source block's text a sentence covers. */
    data class BlockStretch(val blockId: String, val range: IntRange)

    /** The stretches of source-block text a range of the joined text covers, in piece order. */
    fun stretches(range: IntRange, joined: ReadingTranslationUnits.Joined): List<BlockStretch> {
        /**
         * An empty range, where last is below first, covers no characters and so yields no
         * stretches.
         */
        if (range.isEmpty()) return emptyList()
        /**
         * Each piece gives at most one stretch and pieces the range does not reach are dropped, so
         * only touched blocks appear; a block that backs two pieces can appear twice.
         */
        return joined.pieces.mapNotNull { piece ->
            // clip the piece to the sentence
            val clipped = maxOf(range.first, piece.location) until
                // The range is inclusive, so last + 1 makes both ends exclusive before clipping.
                minOf(range.last + 1, piece.location + piece.length)
            // Example: range 10..19 against a piece at location 15 with length 20 clips to 15
            // until 20, which is 15..19.
            if (clipped.isEmpty()) return@mapNotNull null
            // Both ends are mapped separately, and the stretch is inclusive, matching the IntRange
            // form that boxes takes.
            val start = piece.blockTextOffset(clipped.first)
            val end = piece.blockTextOffset(clipped.last)
            // A piece whose clipped ends do not both map back to its block is skipped, not
            // guessed.
            if (start == null || end == null || end < start) return@mapNotNull null
            BlockStretch(piece.blockID, start..end)
        }
    }

    /** Maps an offset into a block's own text onto the joined unit it serves. */
    fun joinedOffset(blockId: String, offset: Int, joined: ReadingTranslationUnits.Joined): Int? =
        joined.pieces.asSequence()
            .filter { it.blockID == blockId }
            .mapNotNull { it.joinedOffset(offset) }
            .firstOrNull()

    /** A box on one page. */
    data class PageBox(val pageIndex: Int, val rect: PdfRect)

    /**
     * The page boxes a range of the block's text covers. Asks [selectionBounds]
     * for exact bounds and otherwise divides the line's box by character share.
     */
    suspend fun boxes(
        range: IntRange,
        block: SourceBlock,
        turns: TranslationPageTurns = TranslationPageTurns.NONE,
        selectionBounds: suspend (pageIndex: Int, range: IntRange) -> PdfRect?
    ): List<PageBox> {
        // An empty range yields no boxes, even for a block whose lines have no text map.
        if (range.isEmpty()) return emptyList()
        // without a text map, each line's whole box stands in
        val mapped = block.lines.filter { it.pdfStartIndex >= 0 && it.length > 0 }
        if (mapped.isEmpty()) {
            // Falls back to every line of the block, not just lines the range reaches, since there
            // is no way to tell which lines it covers.
            return block.lines.map { PageBox(it.pageIndex, it.rect.pdfRect()) }
        }
        // There is one box per mapped line the range reaches, in line order, so a sentence that
        // crosses rows or pages returns several boxes.
        val boxes = ArrayList<PageBox>()
        mapped.forEach { line ->
            val lineStart = line.blockTextOffset
            // Line offsets count in block text, so the sentence range is clipped in that space and
            // then made line-relative for the map.
            val local = maxOf(range.first, lineStart) until
                minOf(range.last + 1, lineStart + line.length)
            // Lines the range does not touch add nothing.
            if (local.isEmpty()) return@forEach
            // Example: a line starting at block offset 30 with length 25 and range 40..60 clips to
            // 40 until 55, giving the line-relative span 10 until 25. LinePdfMap.range turns that
            // span into PDF character indices from the line's start index and its inserted-space
            // and omitted-character records.
            val characters = LinePdfMap.range(
                line.pdfStartIndex,
                local.first - lineStart,
                local.last + 1 - lineStart,
                line.insertedSpaces,
                line.omittedCharacters
            )
            // selectionBounds is only called when the mapped character range is non-empty. A null
            // answer also falls through to the estimate.
            val exact = characters.takeIf { !it.isEmpty() }
                ?.let { selectionBounds(line.pageIndex, it) }
            // Bounds half a unit or less on either side are treated as no answer, so a degenerate
            // selection falls through to the character-share estimate.
            if (exact != null && exact.width > 0.5f && exact.height > 0.5f) {
                boxes.add(PageBox(line.pageIndex, exact))
                return@forEach
            }
            // fall back to the line's box divided by character share
            boxes.add(PageBox(line.pageIndex, share(
                box = line.rect.pdfRect(),
                from = local.first - lineStart,
                to = local.last + 1 - lineStart,
                length = line.length.coerceAtLeast(1),
                turn = turns.pages[line.pageIndex]
            )))
        }
        return boxes
    }

    /**
     * The share of [box] a run of characters owns; with a [turn], the box is
     * split in its upright frame and mapped back to page space.
     */
    fun share(
        box: PdfRect,
        from: Int,
        to: Int,
        length: Int,
        turn: TranslationPageTurns.Turn?
    ): PdfRect {
        // Unturned pages split the box in page space directly.
        if (turn == null) return share(box, from, to, length)
        // share divides only along the width, so on a turned page the box is first brought into
        // the upright frame, split there, and then mapped back to page space.
        val inFrame = TranslationPageTurns.upright(box, turn)
        return TranslationPageTurns.pageSpace(share(inFrame, from, to, length), turn)
    }

    /** The part of [box] a run of characters starting/ending at the given
     *  character offsets owns, assuming glyphs span it evenly. */
    fun share(box: PdfRect, from: Int, to: Int, length: Int): PdfRect {
        // Both ends are clamped into 0..length, so offsets past the line still give a box inside
        // it. Example: from 2, to 6, length 8 on a box 80 wide gives start 0.25 and end 0.75, so
        // the result runs from minX+20 to minX+60.
        val start = from.coerceIn(0, length).toFloat() / length
        // The length must be positive or the division breaks; boxes coerces the line length to at
        // least 1.
        val end = to.coerceIn(0, length).toFloat() / length
        // Only x is split, and y keeps the full line height. If end is below start, the result
        // collapses to zero width at the start instead of inverting.
        return PdfRect(
            minX = box.minX + box.width * start,
            minY = box.minY,
            maxX = box.minX + box.width * start + box.width * (end - start).coerceAtLeast(0f),
            maxY = box.maxY
        )
    }

    /**
     * Normalises corner order, since left/right and top/bottom may come in either order.
     */
    private fun RectF.pdfRect(): PdfRect = PdfRect(
        minX = min(left, right),
        minY = min(top, bottom),
        maxX = max(left, right),
        maxY = max(top, bottom)
    )
}
