package com.bradania.zotero.reading

import android.graphics.RectF
import com.bradania.zotero.pdf.ReadingLine
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Compact framed binary form of the reading-order line table (one frame per row, header once).
 * All values are little-endian; every row frame is preceded by its byte length.
 */
internal object ReadingLineTable {

    /** One row of the table: a line plus the page context it is encoded with. */
    class Row(
        val page: Int,
        val pageHeight: Float,
        val line: ReadingLine,
        val fontSize: Float,
        val otherCharacters: IntArray? = null,
    )

    private const val MAGIC = 0x31544C52  // "RLT1" little-endian
    private const val VERSION = 1

    /** Distinct non-empty font names in first-seen order, each mapped to its index. */
    private fun fontNames(fonts: List<String>): LinkedHashMap<String, Int> {
        val names = LinkedHashMap<String, Int>()
        for (name in fonts) {
            // Indices are dense and in first-seen order, e.g. ["A", "", "B", "A"] gives A=0, B=1.
            if (name.isNotEmpty() && name !in names) names[name] = names.size
        }
        return names
    }

    /**
     * Rows for one page's parsed lines: [Row.otherCharacters] (page glyphs no line claims)
     * is reported once, on the page's first row.
     */
    fun pageRows(
        page: Int,
        pageHeight: Float,
        lines: List<ReadingLine>,
        characterGlyphs: IntArray?,
    ): List<Row> {
        val others = if (characterGlyphs != null && lines.isNotEmpty()) {
            val claimed = HashSet<Int>()
            for (line in lines) line.glyphs?.let { gs ->
                if (gs.size == line.text.length) for (unit in 0 until gs.size) claimed.add(gs.get(unit))
            }
            // Negative ids are dropped, and the result is deduplicated and sorted; an empty result
            // becomes null so no trailing block is written for the page.
            characterGlyphs.filter { it >= 0 && it !in claimed }.distinct().sorted().toIntArray().takeIf { it.isNotEmpty() }
        } else null
        // Only the first row carries the unclaimed glyphs, so a page with no lines reports none at
        // all.
        return lines.mapIndexed { i, line ->
            Row(page, pageHeight, line, line.estimatorFontSize, if (i == 0) others else null)
        }
    }

    fun encode(rows: List<Row>): ByteArray {
        val fonts = fontNames(rows.map { it.line.fontName })
        // Capacity is only a starting size; ByteArrayOutputStream grows as needed.
        val out = Writer(64 + rows.size * 160)
        out.int(MAGIC); out.int(VERSION); out.int(rows.size); out.int(fonts.size)
        for (name in fonts.keys) out.bytes(name.toByteArray(Charsets.UTF_8))
        val frame = Writer(256)
        for (row in rows) {
            val l = row.line
            val r = l.rect
            frame.reset()
            frame.int(row.page)
            frame.int(if (l.isBold) 1 else 0)
            // Empty font names map to -1 and never enter the dictionary; any other name is present
            // because fontNames saw every row's name first.
            frame.int(if (l.fontName.isEmpty()) -1 else fonts.getValue(l.fontName))
            frame.int(l.startCharIndex)
            frame.real(row.pageHeight.toDouble())
            // Rect edges are normalised so the frame always holds min-left, min-top, max-right,
            // max-bottom, whichever way the RectF was ordered.
            frame.real(minOf(r.left, r.right).toDouble()); frame.real(minOf(r.top, r.bottom).toDouble())
            frame.real(maxOf(r.left, r.right).toDouble()); frame.real(maxOf(r.top, r.bottom).toDouble())
            frame.real(row.fontSize.toDouble())
            frame.bytes(l.text.toByteArray(Charsets.UTF_8))
            // Glyph ids are written only when their count equals the UTF-16 length of the text;
            // otherwise the count is zero so offsets into the text stay aligned.
            val glyphs = l.glyphs?.takeIf { it.size == l.text.length }
            frame.int(glyphs?.size ?: 0)
            if (glyphs != null) for (unit in 0 until glyphs.size) frame.int(glyphs.get(unit))
            frame.int(0)
            // The other-characters block reuses the estimator wire layout with neutral values, so
            // a reader sees the same field order as an estimator row: default estimator fields,
            // empty band, display state with no flags, a zero pair, then the sorted glyph ids.
            val others = row.otherCharacters
            if (others != null && others.isNotEmpty()) {
                frame.defaultEstimatorState()
                frame.defaultBandState()
                frame.displayState(0.0, null, null, null, null, Double.NaN, null)
                frame.int(0)
                frame.int(others.size); others.forEach(frame::int)
            }
            // Each frame is built in a reused scratch writer and prefixed by its byte length, so a
            // reader can skip trailing sections it does not parse.
            out.int(frame.size())
            out.append(frame)
        }
        return out.toByteArray()
    }

    /**
     * Encodes estimator lines in the same framed format, appending per row the estimator
     * fields, the visual units, and the band and display sections when they carry data.
     */
    internal fun encodeEstimatorLines(lines: List<DocumentStructureEstimator.Line>): ByteArray {
        val fonts = fontNames(lines.map { it.fontName })
        val out = Writer(64 + lines.size * 200)
        out.int(MAGIC); out.int(VERSION); out.int(lines.size); out.int(fonts.size)
        for (name in fonts.keys) out.bytes(name.toByteArray(Charsets.UTF_8))
        val frame = Writer(256)
        for (line in lines) {
            frame.reset()
            frame.int(line.pageIndex)
            frame.int(if (line.isBold) 1 else 0)
            frame.int(if (line.fontName.isEmpty()) -1 else fonts.getValue(line.fontName))
            frame.int(line.startCharIndex)
            frame.real(line.pageHeight.toDouble())
            frame.real(minOf(line.left, line.right).toDouble()); frame.real(minOf(line.top, line.bottom).toDouble())
            frame.real(maxOf(line.left, line.right).toDouble()); frame.real(maxOf(line.top, line.bottom).toDouble())
            frame.real(line.fontSize.toDouble())
            frame.bytes(line.text.toByteArray(Charsets.UTF_8))
            // No glyphs, and the trailing zero that follows them.
            frame.int(0)
            frame.int(0)
            frame.int(line.tableRow)
            // Sizes are sorted so equal sets always encode to identical bytes.
            val sizes = line.significantSizes.sorted()
            frame.int(sizes.size)
            for (size in sizes) frame.real(size.toDouble())
            frame.int(if (line.isInlineTail) 1 else 0)
            frame.real(line.columnWidth.toDouble())
            frame.real(line.columnIndent.toDouble())
            frame.int(-1)
            frame.int(-1)
            // Visual units are kept only for non-table lines with one unit per text char.
            val units = line.units
            // Units are dropped unless there is exactly one per UTF-16 code unit of the text; a
            // mismatched allocation is written as a zero count rather than partially.
            val allocation = units?.takeIf { line.tableRow < 0 && it.count == line.text.length }
            frame.int(allocation?.count ?: 0)
            if (allocation != null) for (i in 0 until allocation.count) {
                frame.real(allocation.x0(i).toDouble())
                frame.real(allocation.x1(i).toDouble())
                frame.real(allocation.y(i).toDouble())
                frame.real(allocation.size(i).toDouble())
                frame.real(allocation.bits(i).toDouble())
            }
            val band = line.bandReach
            val baseline = line.baseline
            // Table rows never write a baseline; it is sent as NaN instead.
            val renderedBaseline = if (baseline != null && line.tableRow < 0) baseline else null
            // Any display datum forces the display section; otherwise it is left out entirely.
            val emitVerdict = line.mathFontRatio != 0.0f || line.scriptRuns.isNotEmpty()
                || renderedBaseline != null
                || line.equationCluster != null || line.stackedRow != null || line.ownerRow != null || line.verbatimRun != null
            // The band section is also written whenever a display section follows it.
            val emitBand = band != null || line.sideways || emitVerdict
            if (emitBand) {
                frame.real(band?.head?.toDouble() ?: Double.NaN)
                frame.real(band?.foot?.toDouble() ?: Double.NaN)
                frame.int(if (line.sideways) 1 else 0)
            }
            if (emitVerdict) {
                frame.displayState(
                    line.mathFontRatio.toDouble(),
                    line.equationCluster, line.stackedRow, line.ownerRow, line.verbatimRun,
                    renderedBaseline?.toDouble() ?: Double.NaN, line.scriptRuns
                )
                frame.int(0)
                frame.int(0)
            }
            out.int(frame.size())
            out.append(frame)
        }
        return out.toByteArray()
    }

    /** Little-endian appender backed by [ByteArrayOutputStream]'s exposed buffer. */
    private class Writer(capacity: Int) : ByteArrayOutputStream(capacity) {
        /**
         * One 8-byte little-endian buffer is reused for every number; clear resets its position
         * before each put.
         */
        private val scratch = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
        fun int(value: Int) { scratch.clear(); write(scratch.putInt(value).array(), 0, 4) }
        fun long(value: Long) { scratch.clear(); write(scratch.putLong(value).array(), 0, 8) }
        fun real(value: Double) { scratch.clear(); write(scratch.putDouble(value).array(), 0, 8) }
        /**
         * Byte arrays are length-prefixed with a 4-byte count.
         */
        fun bytes(value: ByteArray) { int(value.size); write(value, 0, value.size) }
        /**
         * Copies only the first count bytes of the other buffer, not its spare capacity.
         */
        fun append(other: Writer) { write(other.buf, 0, other.count) }

        /** The once-per-table header: magic, version, row count, font-name dictionary. */
        fun header(rows: Int, fonts: Collection<String>) {
            int(MAGIC); int(VERSION); int(rows); int(fonts.size)
            for (name in fonts) bytes(name.toByteArray(Charsets.UTF_8))
        }

        /** The common leading fields of a row frame (everything up to, excluding, the glyphs). */
        fun rowHead(
            page: Int, isBold: Boolean, fonts: Map<String, Int>, fontName: String,
            startChar: Int, pageHeight: Float, left: Float, top: Float, right: Float, bottom: Float,
            size: Float, text: String,
        ) {
            int(page)
            int(if (isBold) 1 else 0)
            int(if (fontName.isEmpty()) -1 else fonts.getValue(fontName))
            int(startChar)
            real(pageHeight.toDouble())
            real(left.toDouble()); real(top.toDouble()); real(right.toDouble()); real(bottom.toDouble())
            real(size.toDouble())
            bytes(text.toByteArray(Charsets.UTF_8))
        }

        /** Estimator fields of a line that has none: no table row, sizes, column data or units. */
        fun defaultEstimatorState() {
            int(-1) // table row
            int(0); int(0); real(0.0); real(0.0) // sizes count, inline tail, column width, column indent
            int(-1); int(-1)
            int(0) // units
        }

        /** Empty band reaches: nothing was computed. */
        fun defaultBandState() {
            real(Double.NaN); real(Double.NaN); int(0)
        }

        /** The display fields, in wire order. */
        fun displayState(
            mathFontRatio: Double,
            cluster: Int?, stacked: Int?, owner: Int?, verbatim: Long?,
            baseline: Double, runs: List<InlineScriptRules.Run>?,
        ) {
            real(mathFontRatio)
            // Bit flags record which nullable ids are present, since their slots are always
            // written as 0 when absent.
            var flags = 0
            if (cluster != null) flags = flags or 1
            if (stacked != null) flags = flags or 2
            if (owner != null) flags = flags or 4
            if (verbatim != null) flags = flags or 8
            int(flags)
            int(cluster ?: 0); int(stacked ?: 0); int(owner ?: 0)
            long(verbatim ?: 0L)
            real(baseline)
            // -1 marks no run list, distinct from an empty list written as 0.
            if (runs == null) int(-1) else {
                int(runs.size)
                for (run in runs) {
                    int(run.textOffset); int(run.utf16Length)
                    // Kind ordinal fills the low two bits, so it must stay below 4; bit 4 marks
                    // attached, bit 8 exceeds-script-size.
                    int(run.kind.ordinal or (if (run.attached) 4 else 0) or (if (run.exceedsScriptSize) 8 else 0))
                }
            }
        }
    }

}
