package com.bradania.desktop.companion

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The paragraph runs of a Word 97-2003 document's main stream, read from the
 * PAPX pages reached by the FIB's fcPlcfBtePapx.
 *
 * A paragraph is a heading when its istd names, in the document's own
 * stylesheet, a style with sti 1..9, or else when its own grpprl carries an
 * outline level 0..8.
 */
internal class DocParagraphs private constructor(
    /** By fcStart. */
    private val runs: List<Run>,
    /** Built-in heading levels (1..9) by istd, from the STSH. */
    private val headingStyles: Map<Int, Int>,
) {
    /** What the extractor needs to know about one paragraph mark. */
    class Mark(
        val inTable: Boolean,
        /** This is the row's terminating mark (sprmPFTtp). */
        val rowEnd: Boolean,
        /** 0 for body text, else the 1..6 heading level. */
        val heading: Int,
    )

    /**
     * Covers [fcStart, fcEnd) in main-stream file offsets; outline is the raw sprmPOutLvl byte, or
     * null when it is absent.
     */
    private class Run(
        val fcStart: Int,
        val fcEnd: Int,
        val istd: Int,
        val inTable: Boolean,
        val rowEnd: Boolean,
        val outline: Int?,
    )

    /** The mark of the paragraph run [fcStart, fcEnd) holding [fc], found by binary search. */
    fun at(fc: Int): Mark? {
        var low = 0
        var high = runs.size - 1
        while (low <= high) {
            val mid = (low + high) ushr 1
            val run = runs[mid]
            when {
                fc < run.fcStart -> high = mid - 1
                fc >= run.fcEnd -> low = mid + 1
                else -> {
                    // A built-in heading style takes precedence over an outline level; outline
                    // level 0..8 maps to heading 1..9.
                    val heading = headingStyles[run.istd]
                        ?: run.outline?.takeIf { it in 0..8 }?.plus(1)
                        ?: 0
                    // Levels 7..9 are reported as 6.
                    return Mark(run.inTable, run.rowEnd, heading.coerceAtMost(6))
                }
            }
        }
        return null
    }

    companion object {
        private const val PAGE = 512

        // sprms read straight out of the grpprl.
        private const val SPRM_IN_TABLE = 0x2416 // sprmPFInTable    1 byte
        private const val SPRM_ROW_END = 0x2417 // sprmPFTtp        1 byte
        private const val SPRM_TABLE_DEPTH = 0x6649 // sprmPItap        4 bytes, table depth
        private const val SPRM_OUTLINE_LEVEL = 0x2640 // sprmPOutLvl      1 byte, 0..8 = H1..H9
        private const val SPRM_TABLE_DEFINITION = 0xD608 // sprmTDefTable    SHORT size + operand
        private const val SPRM_CHANGE_TABS = 0xC615 // sprmPChgTabs     SPECIAL

        /** Null when the main stream has no usable PAPX store. */
        fun read(
            main: ByteArray,
            table: ByteArray,
            fcPlcfBtePapx: Int,
            lcbPlcfBtePapx: Int,
            fcStshf: Int,
            lcbStshf: Int,
        ): DocParagraphs? = runCatching {
            // The PLC holds n+1 FCs of 4 bytes and n page numbers of 4 bytes, giving 4 + 8n bytes;
            // 12 bytes is the smallest size with one window.
            if (fcPlcfBtePapx < 0 || lcbPlcfBtePapx < 12 ||
                fcPlcfBtePapx.toLong() + lcbPlcfBtePapx > table.size || (lcbPlcfBtePapx - 4) % 8 != 0
            ) {
                return null
            }
            val plc = ByteBuffer.wrap(table, fcPlcfBtePapx, lcbPlcfBtePapx).slice()
                .order(ByteOrder.LITTLE_ENDIAN)
            val windows = (lcbPlcfBtePapx - 4) / 8
            val doc = ByteBuffer.wrap(main).order(ByteOrder.LITTLE_ENDIAN)
            val runs = ArrayList<Run>()
            for (w in 0 until windows) {
                // The page numbers follow the windows + 1 FCs.
                val pn = plc.getInt((windows + 1) * 4 + w * 4) and 0x003F_FFFF
                val pageStart = pn.toLong() * PAGE
                // Any page that runs past the end of the main stream rejects the whole store
                // rather than a single page.
                if (pageStart + PAGE > main.size) return null
                readPapxPage(doc, main, pageStart.toInt(), runs)
            }
            if (runs.isEmpty()) return null
            // Runs from different pages are sorted here so that the binary search in at works; the
            // FKP entries themselves are not checked for sorting or overlap.
            DocParagraphs(runs.sortedBy { it.fcStart }, headingLevels(table, fcStshf, lcbStshf))
        }.getOrNull()

        private fun readPapxPage(
            doc: ByteBuffer,
            main: ByteArray,
            pageStart: Int,
            out: MutableList<Run>,
        ) {
            val entries = main[pageStart + PAGE - 1].toInt() and 0xFF
            // crun is the last byte of the page; the n+1 FCs plus n 13-byte BX entries must fit in
            // front of it.
            if (entries == 0 || (entries + 1) * 4 + entries * 13 > PAGE - 1) return
            for (i in 0 until entries) {
                val fcStart = doc.getInt(pageStart + i * 4)
                val fcEnd = doc.getInt(pageStart + (i + 1) * 4)
                // Empty, reversed or negative ranges are dropped, leaving a gap where at returns
                // null.
                if (fcStart < 0 || fcEnd <= fcStart) continue
                val bxPapx = main[pageStart + (entries + 1) * 4 + i * 13].toInt() and 0xFF
                if (bxPapx == 0) {
                    // No PAPX for this paragraph: istd 0, body text.
                    out.add(Run(fcStart, fcEnd, 0, inTable = false, rowEnd = false, outline = null))
                    continue
                }
                // bxPapx counts 2-byte words from the start of the page.
                var prefix = pageStart + bxPapx * 2
                // A cb of N means 2N-1 grpprl bytes after the cb byte (N=3 gives 5); a cb of 0
                // gives -1, which triggers the case below.
                var grpprlLen = (main[prefix].toInt() and 0xFF) * 2 - 1
                prefix++
                if (grpprlLen < 0) {
                    // A zero cb: the size is in the next byte, counted in words.
                    grpprlLen = (main[prefix].toInt() and 0xFF) * 2
                    prefix++
                }
                // Two bytes are needed for the istd; a grpprl that runs off the page is treated as
                // body text.
                if (grpprlLen < 2 || prefix + grpprlLen > pageStart + PAGE) {
                    out.add(Run(fcStart, fcEnd, 0, false, false, null))
                    continue
                }
                out.add(readPhe(doc, main, prefix, grpprlLen, fcStart, fcEnd))
            }
        }

        private fun readPhe(
            doc: ByteBuffer,
            main: ByteArray,
            papx: Int,
            grpprlLen: Int,
            fcStart: Int,
            fcEnd: Int,
        ): Run {
            val istd = doc.getShort(papx).toInt() and 0xFFFF
            var inTable = false
            var rowEnd = false
            var outlineLevel: Int? = null
            // Every operand is bounds-checked before it is read; an sprm whose
            // length can't be known ends the walk, keeping what was read so far.
            var at = papx + 2
            val end = papx + grpprlLen
            while (at + 2 <= end) {
                val sprm = doc.getShort(at).toInt() and 0xFFFF
                val index = at + 2
                // The top three bits of an sprm (spra) give the operand size; 6 marks a variable
                // length.
                val operandLen = when (sprm ushr 13) {
                    0, 1 -> 1 // toggle, byte
                    2, 4, 5 -> 2 // word, short, word-or-list
                    3 -> 4 // long
                    7 -> 3 // three bytes
                    else -> {
                        // Variable length: the length rides inside the operand.
                        if (index >= end) {
                            break
                        } else if (sprm == SPRM_TABLE_DEFINITION) {
                            // SHORT size.
                            if (index + 2 > end) break
                            // The operand length is the 2-byte size plus 1, as counted here.
                            1 + (doc.getShort(index).toInt() and 0xFFFF)
                        } else if (sprm == SPRM_CHANGE_TABS && (main[index].toInt() and 0xFF) == 0xFF) {
                            // sprmPChgTabs with a length byte of 255 has no length
                            // read here: stop.
                            break
                        } else {
                            // The length byte plus that many bytes; a byte of 4 gives an operand
                            // of 5.
                            1 + (main[index].toInt() and 0xFF)
                        }
                    }
                }
                // A truncated operand ends the walk, so no read ever goes past the grpprl.
                if (index + operandLen > end) break
                when (sprm) {
                    SPRM_IN_TABLE -> inTable = main[index].toInt() != 0
                    SPRM_ROW_END -> rowEnd = main[index].toInt() != 0
                    SPRM_OUTLINE_LEVEL -> outlineLevel = main[index].toInt() and 0xFF
                    // A table depth above 0 marks the paragraph as in a table even without
                    // sprmPFInTable.
                    SPRM_TABLE_DEPTH -> if (doc.getInt(index) > 0) inTable = true
                }
                at = index + operandLen
            }
            return Run(fcStart, fcEnd, istd, inTable, rowEnd, outlineLevel)
        }

        /** istd → built-in heading level 1..9, from each style's sti in the STSH. */
        private fun headingLevels(table: ByteArray, fc: Int, lcb: Int): Map<Int, Int> = runCatching {
            if (fc < 0 || lcb < 6 || fc.toLong() + lcb > table.size) return emptyMap()
            val stsh = ByteBuffer.wrap(table, fc, lcb).slice().order(ByteOrder.LITTLE_ENDIAN)
            // cstd sits inside the STSHI, which begins after the 2-byte cbStshi; the STDs follow
            // the STSHI.
            val cbStshi = stsh.getShort(0).toInt() and 0xFFFF
            val cstd = stsh.getShort(2).toInt() and 0xFFFF
            val levels = HashMap<Int, Int>()
            var position = 2 + cbStshi
            var istd = 0
            while (istd < cstd) {
                if (position + 2 > lcb) break
                val cbStd = stsh.getShort(position).toInt() and 0xFFFF
                position += 2
                if (cbStd >= 2 && position + 2 <= lcb) {
                    // sti is held in the low 12 bits of the first STD word.
                    val sti = stsh.getShort(position).toInt() and 0xFFF
                    if (sti in 1..9) levels[istd] = sti
                }
                // An odd cbStd is rounded up, so 7 advances 8 bytes.
                position += cbStd + (cbStd and 1) // pad to an even size
                istd++
            }
            levels
        }.getOrDefault(emptyMap())
    }
}
