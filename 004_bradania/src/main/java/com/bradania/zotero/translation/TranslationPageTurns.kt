/*
 * Records which pages of a paper are turned by one, two or three quarter turns, and moves overlay
 * geometry between each page's own frame and its upright frame. Turns come either from the pages
 * themselves through read, where the vote in textQuarters can override the filed turn, or from a
 * saved record that record writes and ofRecord, ofEnvelope and ofEnvelopeHead read back. upright
 * rewrites an OverlayAst so translated lines lie in the upright frame, and pageSpace undoes that
 * for one rect. Quarters are always reduced mod 4 and a page with zero quarters is never stored,
 * so an empty map means nothing is turned.
 */
package com.bradania.zotero.translation

import com.bradania.mendeley.translation.OverlayLine
import com.bradania.mendeley.translation.PdfRect

import org.json.JSONArray
import org.json.JSONObject

/**
 * The quarter turns of a paper's pages that are not filed upright, and the mapping between a turned
 * page's frame and its upright frame. Pages that are not turned are absent from [pages].
 */
class TranslationPageTurns(val pages: Map<Int, Turn>) {

    fun isEmpty(): Boolean = pages.isEmpty()

    /**
     * Pages absent from the map read as 0, the upright case.
     */
    fun quarters(page: Int): Int = pages[page]?.quarters ?: 0

    /** The AST with every line of a turned page moved into that page's upright frame. Blocks without
     *  lines on turned pages, and lines of unturned pages, pass through unchanged. */
    fun upright(ast: OverlayAst): OverlayAst {
        // Returning the same instance avoids rebuilding the AST when nothing is turned.
        if (isEmpty()) return ast
        // Only blocks that touch a turned page are rebuilt. Inside a rebuilt block, lines on
        // unturned pages are kept as the same objects.
        return OverlayAst(ast.blocks.map { block ->
            if (block.lines.none { pages.containsKey(it.pageIndex) }) block else OverlayBlock(
                id = block.id,
                kind = block.kind,
                textLength = block.textLength,
                captionBlockId = block.captionBlockId,
                lines = block.lines.map { line ->
                    val turn = pages[line.pageIndex] ?: return@map line
                    OverlayLine(
                        pageIndex = line.pageIndex,
                        rect = Companion.upright(line.rect, turn),
                        utf16Length = line.utf16Length,
                        fontSize = line.fontSize,
                    )
                },
            )
        })
    }

    /**
     * box is the page box that upright and pageSpace measure from; for stored turns quarters is 1,
     * 2 or 3.
     */
    data class Turn(val quarters: Int, val box: PdfRect)

    /**
     * Equality depends on the page map alone, so NONE equals any other empty instance.
     */
    override fun equals(other: Any?): Boolean = other is TranslationPageTurns && other.pages == pages

    override fun hashCode(): Int = pages.hashCode()

    companion object {
        /** Page turns from a record written by [record]; short rows and unturned pages are skipped. */
        fun ofRecord(record: JSONObject?): TranslationPageTurns {
            if (record == null) return NONE
            val pages = HashMap<Int, Turn>()
            for (key in record.keys()) {
                // Keys that are not integer page numbers, and values that are not arrays, are
                // skipped.
                val page = key.toIntOrNull() ?: continue
                val row = record.optJSONArray(key) ?: continue
                // Rows shorter than record's five values are skipped rather than read with missing
                // box edges.
                if (row.length() < 5) continue
                // mod keeps the result in 0..3 even for negative input, so -1 becomes 3, where %
                // would give -1.
                val quarters = row.optInt(0).mod(4)
                // A turn that is 0 or a multiple of 4 means the page is upright, so the page is
                // left out, keeping the rule that no zero turns are stored.
                if (quarters == 0) continue
                pages[page] = Turn(quarters, PdfRect(
                    row.optDouble(1).toFloat(), row.optDouble(2).toFloat(),
                    row.optDouble(3).toFloat(), row.optDouble(4).toFloat()))
            }
            // An empty result is always the shared NONE.
            return if (pages.isEmpty()) NONE else TranslationPageTurns(pages)
        }

        // An absent or non-object RECORD_KEY entry gives null, which ofRecord turns into NONE.
        fun ofEnvelope(envelope: JSONObject): TranslationPageTurns = ofRecord(envelope.optJSONObject(RECORD_KEY))

        /** An envelope's JSON text read for just its page turns, without parsing the whole text: only an
         *  envelope whose first key is the page turns is read, up to the first closing brace after it.
         *  Any other or unparsable text yields [NONE]. */
        fun ofEnvelopeHead(envelope: String): TranslationPageTurns {
            val marker = "\"$RECORD_KEY\":"
            val open = envelope.indexOfFirst { !it.isWhitespace() }
            // Example: text starting `  {"pageTurns":{"3":[1,0,0,600,800]},...` passes this check,
            // but an envelope starting with another key, or with a space between the brace and the
            // key, yields NONE.
            if (open < 0 || !envelope.startsWith("{$marker", startIndex = open)) return NONE
            // start points just past the colon, so the substring begins at the record's own
            // opening brace, after any whitespace. Cutting at the first '}' works only because the
            // record's values are arrays and hold no nested object.
            val start = open + 1 + marker.length
            val end = envelope.indexOf('}', start)
            if (end < 0) return NONE
            // A malformed or truncated record falls back to NONE instead of throwing.
            return runCatching { ofRecord(JSONObject(envelope.substring(start, end + 1))) }.getOrDefault(NONE)
        }

        /** Page turns read from the pages themselves: [quarters] gives a page's filed turn, [text] the turn
         *  its text reads in (used instead when known), and [box] the page's box. Unturned pages, and
         *  pages without a box, are left out. */
        suspend fun read(
            pages: Collection<Int>,
            quarters: suspend (Int) -> Int?,
            box: suspend (Int) -> PdfRect?,
            text: suspend (Int) -> Int?,
        ): TranslationPageTurns {
            val out = HashMap<Int, Turn>()
            // Pages are visited in ascending order and each callback is awaited before the next
            // starts.
            for (page in pages.sorted()) {
                val shown = quarters(page) ?: continue
                // Example: a filed turn of -1 or 7 becomes 3.
                val filed = shown.mod(4); if (filed == 0) continue
                // When the text direction is known it replaces the filed turn. It is only
                // consulted for pages whose filed turn is nonzero, and a text turn of 0 drops the
                // page.
                val turn = text(page)?.mod(4) ?: filed; if (turn == 0) continue
                // box is only asked for once a page is known to be turned. A page without a box is
                // skipped.
                out[page] = Turn(turn, box(page) ?: continue)
            }
            return if (out.isEmpty()) NONE else TranslationPageTurns(out)
        }

        /** Key of the page turns in a translation envelope. */
        const val RECORD_KEY = "pageTurns"

        /** No page turned. */
        val NONE = TranslationPageTurns(emptyMap())

        // At most this many glyph boxes, from the start of the array, are examined.
        const val TEXT_CHARACTER_LIMIT = 600
        // The fewest voting steps needed before any direction is reported.
        const val MIN_TEXT_STEPS = 8

        // Share of all votes the leading direction needs.
        const val TEXT_STEP_SHARE = 0.6f

        /** The direction the text on a page reads in, voted from steps between consecutive
         *  `(x0, y0, x1, y1)` glyph boxes: 0 is +x, 1 is +y, 2 is -x, 3 is -y. Null when too few steps
         *  vote or no direction holds a clear majority. */
        fun textQuarters(boxes: FloatArray): Int? {
            val votes = IntArray(4)
            // Boxes are paired with their successor, so at most 600 boxes give 599 steps. Fewer
            // than two boxes give an empty range.
            for (i in 0 until (boxes.size / 4).coerceAtMost(TEXT_CHARACTER_LIMIT) - 1) {
                val a = i * 4; val b = a + 4
                val w1 = boxes[a + 2] - boxes[a]; val h1 = boxes[a + 3] - boxes[a + 1]
                val w2 = boxes[b + 2] - boxes[b]; val h2 = boxes[b + 3] - boxes[b + 1]
                // Degenerate or inverted boxes have no usable extent and would skew the
                // thresholds.
                if (w1 <= 0f || h1 <= 0f || w2 <= 0f || h2 <= 0f) continue
                // Thresholds scale with the first glyph's larger side, so the test works the same
                // at any font size.
                val extent = maxOf(w1, h1)
                // dx and dy are the move between box centres. Example: boxes (0, 0, 10, 12) and
                // (11, 0, 21, 12) give dx 11, dy 0 and extent 12; 11 lies within 2.4..24 and
                // across is 0, so the step votes for 0.
                val dx = (boxes[b] + boxes[b + 2] - boxes[a] - boxes[a + 2]) / 2
                val dy = (boxes[b + 1] + boxes[b + 3] - boxes[a + 1] - boxes[a + 3]) / 2
                val along = maxOf(kotlin.math.abs(dx), kotlin.math.abs(dy))
                val across = minOf(kotlin.math.abs(dx), kotlin.math.abs(dy))
                // Steps too short, too long or too far off an axis don't vote.
                if (along < extent * 0.2f || along > extent * 2 || across > along * 0.5f) continue
                // An exactly diagonal step would count as horizontal here, but the across limit
                // has already rejected it.
                votes[if (kotlin.math.abs(dx) >= kotlin.math.abs(dy)) (if (dx > 0) 0 else 2)
                      else (if (dy > 0) 1 else 3)]++
            }
            val total = votes.sum()
            // On a tie maxBy keeps the lowest index, but a tie can never reach the 0.6 share.
            val winner = votes.indices.maxBy { votes[it] }
            // With 10 voting steps the leader needs at least 6. Fewer than 8 steps always give
            // null.
            return if (total >= MIN_TEXT_STEPS && votes[winner] >= total * TEXT_STEP_SHARE) winner else null
        }

        /** The quarter turns a frame is shown in, from the direction of its x axis on screen. */
        fun shownQuarters(axisX: Float, axisY: Float): Int =
            if (kotlin.math.abs(axisX) >= kotlin.math.abs(axisY)) (if (axisX >= 0f) 0 else 2)
            else (if (axisY > 0f) 1 else 3)

        /** The quarter turns left between a frame shown in [shownQuarters] and an item already turned by
         *  [itemQuarters]. */
        fun turnInPicture(shownQuarters: Int, itemQuarters: Int): Int = (shownQuarters - itemQuarters).mod(4)

        /** A document-frame point in the frame of the bounds turned [turn] clockwise quarter turns. */
        fun inSliceFrame(x: Float, y: Float, left: Float, top: Float, right: Float, bottom: Float, turn: Int): Pair<Float, Float> =
            when (turn.mod(4)) {
                // Example: the point (10, 20) in bounds (0, 0, 100, 50) turned 1 gives (20, 90).
                1 -> y - top to right - x
                2 -> right - x to bottom - y
                3 -> bottom - y to x - left
                else -> x - left to y - top
            }

        /** The corner of the bounds that becomes the origin of their frame turned [turn] quarter turns. */
        fun frameOrigin(left: Float, top: Float, right: Float, bottom: Float, turn: Int): Pair<Float, Float> =
            when (turn.mod(4)) {
                // Each corner is the point that inSliceFrame maps to (0, 0) for the same turn.
                // Example: with turn 1, (right, top) gives (top - top, right - right).
                1 -> right to top
                2 -> right to bottom
                3 -> left to bottom
                else -> left to top
            }

        /** A page-frame rect in the upright frame of a page turned by [turn]. */
        fun upright(r: PdfRect, turn: Turn): PdfRect {
            val b = turn.box
            return when (turn.quarters.mod(4)) {
                1 -> {
                    val l = r.minY - b.minY
                    val top = b.width - (r.maxX - b.minX)
                    // For a quarter turn the upright frame swaps axes, so its width is the box
                    // height. Example: with box (0, 0, 600, 800) and r = (100, 200, 150, 260), the
                    // result is (200, 450, 260, 500). pageSpace takes that back to (100, 200, 150,
                    // 260).
                    PdfRect(l, top, l + r.height, top + r.width)
                }
                2 -> {
                    // Example: box (0, 0, 600, 800) and r = (100, 200, 150, 260) give (450, 540,
                    // 500, 600); the rect is mirrored on both axes and keeps its size.
                    val l = b.width - (r.maxX - b.minX)
                    val top = b.height - (r.maxY - b.minY)
                    PdfRect(l, top, l + r.width, top + r.height)
                }
                3 -> {
                    // Example: the same box and rect give (540, 100, 600, 150); as in case 1,
                    // width and height swap, and the upright width is the box height.
                    val l = b.height - (r.maxY - b.minY)
                    val top = r.minX - b.minX
                    PdfRect(l, top, l + r.height, top + r.width)
                }
                else -> r
            }
        }

        /** [upright]'s inverse: an upright-frame rect back in the page frame. */
        fun pageSpace(r: PdfRect, turn: Turn): PdfRect {
            val b = turn.box
            return when (turn.quarters.mod(4)) {
                1 -> {
                    // This mirrors upright's case 1. The rect's width and height swap back, so
                    // each case must stay paired with the same case in upright.
                    val l = b.minX + b.width - r.maxY
                    val top = b.minY + r.minX
                    PdfRect(l, top, l + r.height, top + r.width)
                }
                2 -> {
                    // Example: (450, 540, 500, 600) in box (0, 0, 600, 800) returns to (100, 200,
                    // 150, 260), the input of upright's case 2.
                    val l = b.minX + b.width - r.maxX
                    val top = b.minY + b.height - r.maxY
                    PdfRect(l, top, l + r.width, top + r.height)
                }
                3 -> {
                    // Example: (540, 100, 600, 150) in the same box returns to (100, 200, 150,
                    // 260), undoing upright's case 3.
                    val l = b.minX + r.minY
                    val top = b.minY + b.height - r.maxX
                    PdfRect(l, top, l + r.height, top + r.width)
                }
                else -> r
            }
        }

        // Pages are written in ascending order as string keys. ofEnvelopeHead finds this record
        // only when the enclosing envelope puts it first.
        fun record(turns: TranslationPageTurns): JSONObject = JSONObject().apply {
            turns.pages.toSortedMap().forEach { (page, turn) ->
                val b = turn.box
                // Each row is the quarters followed by minX, minY, maxX and maxY, which is the
                // five-element layout that ofRecord reads back.
                put(page.toString(), JSONArray(listOf(
                    turn.quarters, b.minX, b.minY,
                    b.maxX, b.maxY)))
            }
        }
    }
}
