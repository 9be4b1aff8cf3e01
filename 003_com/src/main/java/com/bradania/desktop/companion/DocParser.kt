/*
 * Turns the bytes of a Word binary document into a RichDocument of blocks. parse opens the
 * compound file, checks the WordDocument stream's header, picks the table stream from a flag bit,
 * decrypts both streams when the encrypted bit is set, and rebuilds the full character text from
 * the piece table. A Reader then walks the characters of each story, turning Word's control
 * characters into paragraphs, table cells, note references and images. It uses paragraph marks
 * from DocParagraphs when they can be read, and otherwise guesses table rows from the pattern of
 * cell marks. Footnote and endnote stories are read by separate Reader instances and appended
 * after a rule.
 */
package com.bradania.desktop.companion

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset

// Reads .doc — Word 97–2003, the OLE/CFB binary form — into a RichDocument.
//
// A .doc is a "compound file": a small FAT-style filesystem holding a few streams.
// The text is in the "WordDocument" stream, read through a table of "pieces" — text
// stored as either compressed (one byte a character) or not (two). Paragraph marks
// (table cells, row ends, headings) come from [DocParagraphs].
//
// Anything that cannot be read properly makes [parse] throw
// [UnreadableDocumentException].
object DocParser {

    /**
     * Compressed pieces are decoded with this one-byte charset, so each stored byte yields exactly
     * one character.
     */
    private val WINDOWS_1252: Charset = Charset.forName("windows-1252")
    /**
     * The last fixed field parse always reads is the four-byte int at offset 422, so the stream
     * must hold at least 426 bytes.
     */
    private const val FIB_MIN = 426
    private const val WORD_IDENT = 0xA5EC
    private const val NFIB_WORD97 = 0xC1
    /**
     * Bits of the flags short read from offset 10 of the WordDocument stream.
     */
    private const val FLAG_ENCRYPTED = 0x100
    private const val FLAG_WHICH_TABLE = 0x200
    private const val FLAG_OBFUSCATED = 0x8000
    /**
     * Bit of a piece descriptor's raw fc that marks a one-byte-per-character piece; the low 30
     * bits hold the offset.
     */
    private const val FC_COMPRESSED = 0x40000000
    private const val BULLET = '\u2022'
    private const val NB_HYPHEN = '\u2011'

    // Symbol-font private-use characters that stand for bullets.
    private val SYMBOL_BULLETS = setOf(0xF0B7, 0xF0A7, 0xF06C, 0xF06E, 0xF0D8, 0xF0FC, 0xF076)

    /**
     * Character codes that Reader.blocks matches in the text; both 1 and 8 become image runs.
     */
    private const val PICTURE = 1
    private const val NOTE_REFERENCE = 2
    private const val CELL_MARK = 7
    private const val DRAWN_OBJECT = 8
    private const val TAB = 9
    private const val LINE_BREAK = 11
    private const val PAGE_BREAK = 12
    private const val PARAGRAPH = 13
    private const val FIELD_BEGIN = 19
    private const val FIELD_SEPARATOR = 20
    private const val FIELD_END = 21
    private const val NON_BREAKING_HYPHEN = 30

    // Control characters Word itself puts in the text; anything else below a space is noise.
    private val WORD_MARKS = setOf(1, 2, 3, 4, 5, 7, 8, 9, 10, 11, 12, 13, 14, 19, 20, 21, 30, 31)

    /**
     * Throws UnreadableDocumentException for a missing stream, a bad header, an impossible length
     * or unreadable text. The password is used only when the encrypted flag is set.
     */
    fun parse(bytes: ByteArray, password: String? = null): RichDocument {
        val cfb = CompoundFile(bytes)
        // Declared var because the encrypted case replaces it with the decrypted copy.
        var word = cfb.stream("WordDocument") ?: throw UnreadableDocumentException("no WordDocument stream")
        if (word.size < FIB_MIN) throw UnreadableDocumentException("FIB cut short")

        val b = ByteBuffer.wrap(word).order(ByteOrder.LITTLE_ENDIAN)
        // Shorts are masked with 0xFFFF so they compare as unsigned values.
        if (b.getShort(0).toInt() and 0xFFFF != WORD_IDENT) throw UnreadableDocumentException("not a Word binary document")
        if (b.getShort(2).toInt() and 0xFFFF < NFIB_WORD97) throw UnreadableDocumentException("older than Word 97")

        val flags = b.getShort(10).toInt() and 0xFFFF
        val tableStreamName = if (flags and FLAG_WHICH_TABLE != 0) "1Table" else "0Table"
        var table = cfb.stream(tableStreamName) ?: throw UnreadableDocumentException("no table stream")

        // An encrypted file cannot be read until its streams are decrypted.
        if (flags and FLAG_ENCRYPTED != 0) {
            // The same header size is both passed to DocEncryption.open and used as the point from
            // which the table stream is decrypted.
            val headerSize = b.getInt(14)
            val encryption = DocEncryption.open(table, headerSize, flags and FLAG_OBFUSCATED != 0, password)
            word = encryption.decrypt(word, 68)
            table = encryption.decrypt(table, headerSize)
        }

        // Re-wrapped because b still wraps the array as it was before decryption; every later FIB
        // read must come from the decrypted bytes.
        val fib = ByteBuffer.wrap(word).order(ByteOrder.LITTLE_ENDIAN)
        // The six story lengths in characters; a negative one would break the offset sums below.
        val ccpText = fib.getInt(76)
        val ccpFootnotes = fib.getInt(80)
        val ccpHeaders = fib.getInt(84)
        val ccpMacros = fib.getInt(88)
        val ccpComments = fib.getInt(92)
        val ccpEndnotes = fib.getInt(96)
        if (listOf(ccpText, ccpFootnotes, ccpHeaders, ccpMacros, ccpComments, ccpEndnotes).any { it < 0 })
            throw UnreadableDocumentException("negative lengths")

        // The ints at 418 and 422 are the Clx offset into the table stream and its length.
        val pieceTable = pieces(word, table, fib.getInt(418), fib.getInt(422))
        val text = pieceTable.text

        // The main story must fit within the rebuilt text, since text indices equal character
        // positions.
        if (ccpText > text.length) throw UnreadableDocumentException("the text is shorter than the FIB says")
        // A file whose main text is full of stray control bytes is not text we can
        // render; say so now rather than print tofu.
        checkReadable(text, ccpText)

        // read may give null; marks is then null and Reader falls back to guessing rows from cell
        // marks.
        val paragraphs = DocParagraphs.read(
            word,
            table,
            fib.getInt(258),
            fib.getInt(262),
            fib.getInt(162),
            fib.getInt(166),
        )
        // Character position → the paragraph mark read at its byte offset.
        val marks: ((Int) -> DocParagraphs.Mark?)? = paragraphs?.let { p ->
            { cp: Int -> pieceTable.offsetOf(cp)?.let { p.at(it) } }
        }

        // The stories follow one another: main text, footnotes, headers, macros, comments, endnotes.
        val footnoteStart = ccpText
        // Summed as a Long so large lengths cannot overflow; it is range-checked against
        // text.length before toInt.
        val endnoteStart = ccpText.toLong() + ccpFootnotes + ccpHeaders + ccpMacros + ccpComments
        // The endnote reference table is looked for only when the stream is long enough to hold
        // the int at offset 526.
        val endnoteRefs = if (word.size >= 530) referencePositions(table, fib.getInt(522), fib.getInt(526)) else emptySet()

        // One Reader serves the main text so its counters number the references in reading order;
        // the endnote positions let it choose roman or decimal markers.
        val reader = Reader(endnoteRefs)
        val blocks = ArrayList<RichBlock>(reader.blocks(text, 0, ccpText, marks))
        val notes = ArrayList<RichBlock>()
        // No bounds check is needed here: notes returns nothing when start lies past the text, and
        // blocks clamps its end to the text length.
        notes += reader.notes(text, footnoteStart, ccpFootnotes) { (it + 1).toString() }
        if (endnoteStart + ccpEndnotes <= text.length) {
            // notes passes a zero-based index, so the first endnote gets ListNumbers.roman(1),
            // matching the main text's first endnote reference.
            notes += reader.notes(text, endnoteStart.toInt(), ccpEndnotes) { ListNumbers.roman(it + 1) }
        }
        if (notes.isNotEmpty()) {
            blocks += RichBlock.Rule
            blocks += notes
        }
        return RichDocument(blocks, true)
    }

    // ---------------------------------------------------------------------------------------------------
    // Text: rebuild the flow.

    // The piece table: where the text lives, and in what encoding.
    private class Piece(val cpStart: Int, val cpEnd: Int, val offset: Int, val bytesPerChar: Int)

    /**
     * offsetOf scans the pieces in order. For example, in a piece with cpStart 10, offset 2000 and
     * two bytes per character, cp 13 maps to 2000 + 3 * 2 = 2006.
     */
    private class PieceTable(val text: String, val pieces: List<Piece>) {
        // The byte offset in the WordDocument stream of a character position, or null outside every piece.
        fun offsetOf(cp: Int): Int? =
            pieces.firstOrNull { cp >= it.cpStart && cp < it.cpEnd }?.let { it.offset + (cp - it.cpStart) * it.bytesPerChar }
    }

    /**
     * Parses the Clx from the table stream and decodes every piece from the WordDocument stream in
     * order, so the returned text is indexed by character position.
     */
    private fun pieces(word: ByteArray, table: ByteArray, fcClx: Int, lcbClx: Int): PieceTable {
        // The sum is widened to Long so that a huge fc or lcb cannot wrap past the size check.
        if (fcClx < 0 || lcbClx <= 0 || fcClx.toLong() + lcbClx > table.size) throw UnreadableDocumentException("no piece table")
        val clx = ByteBuffer.wrap(table, fcClx, lcbClx).slice().order(ByteOrder.LITTLE_ENDIAN)

        // The Clx is a run of Prcs (special records) followed by the Pcdt. Skip the Prcs.
        var p = 0
        // Each Prc is a 0x01 tag, a two-byte size and that many bytes; a size of 5 moves p on by
        // 8.
        while (p < lcbClx && (clx.get(p).toInt() and 0xFF) == 0x01) {
            if (p + 3 > lcbClx) throw UnreadableDocumentException("Clx cut short")
            p += 3 + (clx.getShort(p + 1).toInt() and 0xFFFF)
        }
        // The Pcdt is a 0x02 tag followed by the four-byte length of the piece table.
        if (p + 5 > lcbClx || clx.get(p).toInt() and 0xFF != 0x02) throw UnreadableDocumentException("no Pcdt")
        val lcb = clx.getInt(p + 1)
        p += 5
        // The piece table holds count + 1 CPs and count eight-byte descriptors, so lcb = 12 *
        // count + 4 and 16 means at least one piece. For example, lcb 28 gives count 2, a 12-byte
        // CP array and 16 bytes of descriptors.
        if (lcb < 16 || (p.toLong() + lcb) > lcbClx || (lcb - 4) % 12 != 0) throw UnreadableDocumentException("piece table of a strange size")

        val count = (lcb - 4) / 12
        val cpCount = count + 1
        val pieces = ArrayList<Piece>()
        val sb = StringBuilder()
        for (i in 0 until count) {
            // Piece i ends at CP i + 1, which is also where piece i + 1 starts.
            val cpStart = clx.getInt(p + i * 4)
            val cpEnd = clx.getInt(p + (i + 1) * 4)
            // Each piece must start where the text read so far ends.
            if (cpStart != sb.length || cpEnd < cpStart) throw UnreadableDocumentException("pieces out of order")
            // after the CP array: (count + 1) four-byte cp entries; each piece descriptor is eight bytes, the fc at offset 2 within it.
            val fcRaw = clx.getInt(p + cpCount * 4 + 8 * i + 2)
            val compressed = fcRaw and FC_COMPRESSED != 0
            val fc = fcRaw and 0x3FFFFFFF
            val cps = cpEnd - cpStart
            if (compressed) {
                // For example, a raw fc of 0x40000800 has the compressed bit set, gives fc 2048,
                // and the bytes start at 1024.
                val off = fc / 2 // stored doubled; the real offset is half.
                if (off.toLong() + cps > word.size) throw UnreadableDocumentException("a piece runs past the stream")
                sb.append(String(word, off, cps, WINDOWS_1252))
                pieces.add(Piece(cpStart, cpEnd, off, 1))
            } else {
                // The byte count is widened to Long before the comparison.
                if (fc + cps.toLong() * 2 > word.size) throw UnreadableDocumentException("a piece runs past the stream")
                sb.append(String(word, fc, cps * 2, Charsets.UTF_16LE))
                pieces.add(Piece(cpStart, cpEnd, fc, 2))
            }
        }
        val text = sb.toString()
        return PieceTable(text, pieces)
    }

    // The character positions stored in a PLC of note references (4-byte CPs, 2-byte data each).
    private fun referencePositions(table: ByteArray, fc: Int, lcb: Int): Set<Int> {
        if (fc >= 0 && lcb >= 10 && fc.toLong() + lcb <= table.size && (lcb - 4) % 6 == 0) {
            val plc = ByteBuffer.wrap(table, fc, lcb).slice().order(ByteOrder.LITTLE_ENDIAN)
            return (0 until (lcb - 4) / 6).map { plc.getInt(it * 4) }.toSet()
        }
        return emptySet()
    }

    // More than one character in twenty that is not text means the file was not read as text.
    @Throws(UnreadableDocumentException::class)
    private fun checkReadable(text: String, length: Int) {
        // Empty main text passes at once and cannot divide badly.
        if (length == 0) return
        var odd = 0
        for (k in 0 until length) {
            val c = text[k]
            // A character counts as odd if it is below a space and not one of Word's marks, is the
            // replacement character, or is unassigned in Unicode.
            val known = c >= ' ' || c.code in WORD_MARKS
            if (!known || c == '\uFFFD' || Character.getType(c) == Character.UNASSIGNED.toInt()) odd++
        }
        // For example, with length 100 the check throws at 6 odd characters (120 > 100) but passes
        // at 5 (100 is not greater).
        if (odd.toLong() * 20 > length) throw UnreadableDocumentException("the text does not read as text")
    }

    /**
     * The footnote and endnote counters live on the instance, so reference numbers keep rising
     * across every blocks call on the same Reader.
     */
    private class Reader(private val endnoteReferences: Set<Int>) {
        private var footnotes = 0
        private var endnotes = 0

        fun blocks(
            text: String,
            start: Int,
            length: Int,
            marks: ((Int) -> DocParagraphs.Mark?)? = null,
        ): List<RichBlock> {
            val out = ArrayList<RichBlock>()
            // With marks, cells collect in row and rows; without them, each cell's paragraphs
            // collect in cells, and lastMarkClosedARow records whether the latest cell mark ended
            // a row.
            var rows = ArrayList<List<RichBlock.Cell>>()
            var row = ArrayList<RichBlock.Cell>()
            var cells = ArrayList<List<RichBlock.Paragraph>>()
            var cellParagraphs = ArrayList<RichBlock.Paragraph>()
            var lastMarkClosedARow = false
            var runs = ArrayList<RichRun>()
            val line = StringBuilder()
            // One entry per open field: true while still in its code, false once in its result.
            val fieldInCode = ArrayList<Boolean>()

            // Moves pending characters into a text run; it must run before any non-text run is
            // added so the order is kept.
            fun flushLine() {
                if (line.isNotEmpty()) {
                    runs.add(RichRun(line.toString()))
                    line.setLength(0)
                }
            }

            // Closes the current runs into a paragraph and starts a fresh run list.
            fun paragraph(): RichBlock.Paragraph {
                flushLine()
                return RichBlock.Paragraph(runs).also { runs = ArrayList() }
            }

            // With marks, the pending cell and row are closed and rows whose cells are all empty
            // are dropped. Without marks, the flat cell list is grouped into rows by rowsOf.
            fun flushTable() {
                if (marks != null) {
                    if (cellParagraphs.isNotEmpty()) {
                        row.add(RichBlock.Cell(cellParagraphs.filter { it.runs.isNotEmpty() }))
                        cellParagraphs = ArrayList()
                    }
                    if (row.isNotEmpty()) {
                        rows.add(row)
                        row = ArrayList()
                    }
                    val filled = rows.filter { r -> r.any { it.paragraphs.isNotEmpty() } }
                    if (filled.isNotEmpty()) out.add(RichBlock.Table(filled))
                    rows = ArrayList()
                    return
                }
                if (cellParagraphs.isNotEmpty()) {
                    cells.add(cellParagraphs)
                    cellParagraphs = ArrayList()
                }
                if (cells.isEmpty()) return
                val made = rowsOf(cells)
                if (made.isNotEmpty()) out.add(RichBlock.Table(made))
                cells = ArrayList()
                lastMarkClosedARow = false
            }

            // keepEmpty is true for a paragraph mark and false for a page break. A heading level
            // is applied only to a non-empty paragraph outside a table.
            fun endParagraph(keepEmpty: Boolean, cp: Int) {
                val p = paragraph()
                if (marks != null) {
                    val mark = marks(cp)
                    if (mark?.inTable == true) {
                        cellParagraphs.add(p)
                        return
                    }
                    flushTable()
                    if (keepEmpty || p.runs.isNotEmpty()) {
                        out.add(
                            if (mark != null && mark.heading > 0 && p.runs.isNotEmpty()) p.copy(heading = mark.heading)
                            else p
                        )
                    }
                    return
                }
                // Without marks, a paragraph ending inside an open row is kept as content for the
                // next cell mark rather than ending the table.
                if (cells.isNotEmpty() && !lastMarkClosedARow) {
                    cellParagraphs.add(p)
                    return
                }
                flushTable()
                if (keepEmpty || p.runs.isNotEmpty()) out.add(p)
            }

            // The end is clamped to the text so that a story length the text cannot hold does not
            // read past it.
            val end = (start.toLong() + length).coerceAtMost(text.length.toLong()).toInt()
            for (cp in start until end) {
                val code = text[cp].code
                when (code) {
                    // Fields nest as a stack: a separator moves the innermost field into its
                    // result, and an end pops it, with an unmatched end ignored.
                    FIELD_BEGIN -> fieldInCode.add(true)
                    FIELD_SEPARATOR -> if (fieldInCode.isNotEmpty()) fieldInCode[fieldInCode.size - 1] = false
                    FIELD_END -> fieldInCode.removeLastOrNull()
                    else -> {
                        // Field codes are instructions, not text.
                        if (fieldInCode.any { it }) continue
                        when {
                            code == PARAGRAPH -> endParagraph(true, cp)
                            code == PAGE_BREAK -> {
                                // A page break ends only a paragraph that has content, so it never
                                // adds an empty one.
                                if (line.isNotEmpty() || runs.isNotEmpty()) endParagraph(false, cp)
                            }
                            code == CELL_MARK -> {
                                // The cell's content is the paragraphs gathered since the last
                                // cell plus the current one, with empty ones removed.
                                val content = (cellParagraphs + paragraph()).filter { it.runs.isNotEmpty() }
                                cellParagraphs = ArrayList()
                                if (marks != null) {
                                    // The paragraph table marks a cell mark as a row end, which
                                    // closes the current row.
                                    if (marks(cp)?.rowEnd == true) {
                                        if (row.isNotEmpty()) rows.add(row)
                                        row = ArrayList()
                                    } else {
                                        row.add(RichBlock.Cell(content))
                                    }
                                } else {
                                    cells.add(content)
                                    // Two cell marks in a row: the second closes the row.
                                    lastMarkClosedARow = cp > start && text[cp - 1] == '\u0007'
                                }
                            }
                            code == LINE_BREAK -> line.append('\n')
                            code == TAB -> line.append('\t')
                            code == NOTE_REFERENCE -> {
                                flushLine()
                                // References listed in the endnote table get roman markers; all
                                // others are numbered as footnotes.
                                val marker = if (cp in endnoteReferences) {
                                    ListNumbers.roman(++endnotes)
                                } else {
                                    (++footnotes).toString()
                                }
                                runs.add(RichRun(marker, kind = RichRun.Kind.NOTE_REFERENCE))
                            }
                            code == PICTURE || code == DRAWN_OBJECT -> {
                                flushLine()
                                runs.add(RichRun("", kind = RichRun.Kind.IMAGE))
                            }
                            code == NON_BREAKING_HYPHEN -> line.append(NB_HYPHEN)
                            // Private-use Symbol-font characters become a bullet only when they
                            // are in SYMBOL_BULLETS; the rest are dropped.
                            code in 0xF020 until 0xF100 -> {
                                if (code in SYMBOL_BULLETS) line.append(BULLET)
                            }
                            // Any other code below 32 that is not handled above is dropped.
                            code >= 32 -> line.append(text[cp])
                        }
                    }
                }
            }

            // Text after the last mark still needs a home: the open row if one exists, otherwise
            // the block list.
            val last = paragraph()
            if (last.runs.isNotEmpty()) {
                val inRow = if (marks != null) row.isNotEmpty() else cells.isNotEmpty() && !lastMarkClosedARow
                if (inRow) {
                    cellParagraphs.add(last)
                } else {
                    flushTable()
                    out.add(last)
                }
            }
            // Closes any table still open when the story ends.
            flushTable()
            return tidy(out)
        }

        // Without paragraph marks, rows are split by empty cells; a regular layout gives the column count.
        private fun rowsOf(cells: List<List<RichBlock.Paragraph>>): List<List<RichBlock.Cell>> {
            val n = cells.size
            val columns = cells.indexOfFirst { it.isEmpty() }.takeIf { k ->
                k in 1 until 64 && n % (k + 1) == 0 &&
                    (0 until n / (k + 1)).all { r -> cells[r * (k + 1) + k].isEmpty() }
            }
            val rows = ArrayList<List<RichBlock.Cell>>()
            if (columns != null) {
                for (r in 0 until n / (columns + 1)) {
                    rows.add((0 until columns).map { RichBlock.Cell(cells[r * (columns + 1) + it]) })
                }
            } else {
                var row = ArrayList<RichBlock.Cell>()
                for (cell in cells) {
                    if (cell.isEmpty()) {
                        if (row.isNotEmpty()) rows.add(row)
                        row = ArrayList()
                        continue
                    }
                    row.add(RichBlock.Cell(cell))
                }
                if (row.isNotEmpty()) rows.add(row)
            }
            return rows.filter { r -> r.any { it.paragraphs.isNotEmpty() } }
        }

        // Collapses runs of empty paragraphs and drops them at the start and end.
        private fun tidy(blocks: List<RichBlock>): List<RichBlock> {
            val out = ArrayList<RichBlock>()
            for (block in blocks) {
                val empty = block is RichBlock.Paragraph && block.runs.isEmpty()
                if (empty) {
                    if (out.isEmpty()) continue
                    if ((out.last() as? RichBlock.Paragraph)?.runs?.isEmpty() == true) continue
                }
                out.add(block)
            }
            while ((out.lastOrNull() as? RichBlock.Paragraph)?.runs?.isEmpty() == true) {
                out.removeLast()
            }
            return out
        }

        /**
         * A fresh Reader with no endnote positions reads the story, so non-paragraph blocks such
         * as tables are skipped. index counts only notes that open with their own reference, so
         * markers stay consecutive.
         */
        fun notes(text: String, start: Int, length: Int, marker: (Int) -> String): List<RichBlock> {
            if (length <= 0 || start >= text.length) return emptyList()
            val out = ArrayList<RichBlock>()
            var index = 0
            for (block in Reader(emptySet()).blocks(text, start, length)) {
                val p = block as? RichBlock.Paragraph ?: continue
                if (p.runs.isEmpty()) continue
                // A note opens with its own reference mark; it becomes the paragraph's marker.
                val own = p.runs.first().kind == RichRun.Kind.NOTE_REFERENCE
                val runs = (if (own) p.runs.drop(1) else p.runs).toMutableList()
                // The space after a leading reference mark is trimmed from the first text run.
                runs.firstOrNull()?.takeIf { own && it.kind == RichRun.Kind.TEXT }?.let {
                    runs[0] = it.copy(text = it.text.trimStart())
                }
                // Drops text runs that the trim or the reader left empty, so a note holding only
                // its mark is not emitted.
                val kept = runs.filter { !(it.kind == RichRun.Kind.TEXT && it.text.isEmpty()) }
                if (kept.isNotEmpty()) {
                    out.add(RichBlock.Paragraph(kept, marker = if (own) marker(index++) else null))
                }
            }
            return out
        }
    }
}
