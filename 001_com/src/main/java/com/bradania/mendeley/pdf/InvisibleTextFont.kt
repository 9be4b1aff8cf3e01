package com.bradania.mendeley.pdf

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/**
 * Builds a minimal TrueType font whose glyphs are all empty, with a cmap that
 * maps every given code point to its own glyph. Text set in this font takes up
 * space but draws nothing.
 */
object InvisibleTextFont {
    /** Family and PostScript name of the font. */
    const val NAME = "BradaniaInvisibleText"

    /**
     * The head bounds, hhea and OS/2 metrics assume this 1000-unit em: ascent 800, descent 200.
     */
    const val UNITS_PER_EM = 1000

    /** Glyph advance in font units. */
    const val ADVANCE = 500

    /**
     * Builds the font. [codePoints] outside 0x20..0x10FFFF and surrogates are
     * dropped; the cmap is built as format 12 (full-range) so astral code
     * points survive.
     */
    fun make(codePoints: Collection<Int>): ByteArray {
        // Sorting and deduplicating keeps glyph order equal to code point order, which the cmap
        // grouping relies on; an empty result still yields a font with only .notdef.
        val chars = codePoints.filter { it in 0x20..0x10FFFF && it !in 0xD800..0xDFFF }
            .toSortedSet().toList()

        // Glyph 0 is .notdef; glyphs 1..n correspond to `chars` in the same order.
        val numGlyphs = chars.size + 1
        val tables = sortedMapOf(
            "OS/2" to os2(chars),
            "cmap" to cmap(chars),
            "glyf" to ByteArray(4),                // empty glyph data
            "head" to head(),
            "hhea" to hhea(numGlyphs),
            "hmtx" to hmtx(numGlyphs),
            "loca" to ByteArray((numGlyphs + 1) * 2), // all zeros → every glyph maps to the empty entry
            "maxp" to maxp(numGlyphs),
            "name" to name(),
            "post" to post(),
        )
        return sfnt(tables)
    }

    /**
     * The stream is closed by use, so all buffered writes are in the array before it is read.
     */
    private fun bytes(block: DataOutputStream.() -> Unit): ByteArray {
        val out = ByteArrayOutputStream()
        DataOutputStream(out).use(block)
        return out.toByteArray()
    }

    // --- tables (big-endian struct packing) ---------------------------------

    private fun head(): ByteArray = bytes {
        writeInt(0x00010000)      // version 1.0
        writeInt(0x00010000)      // fontRevision 1.0
        writeInt(0)               // checkSumAdjustment (patched after assembly)
        writeInt(0x5F0F3CF5)      // magic
        writeShort(0x000B)        // flags
        writeShort(UNITS_PER_EM)
        writeLong(0)              // created
        writeLong(0)              // modified
        writeShort(0)             // xMin
        writeShort(-200)          // yMin
        writeShort(ADVANCE)       // xMax
        writeShort(800)           // yMax
        writeShort(0)             // macStyle — bit 0/1 would announce bold/italic
        writeShort(8)             // lowest recommended ppem
        writeShort(2)             // fontDirectionHint
        // Must match the loca table, which is written with 2-byte entries.
        writeShort(0)             // indexToLocFormat = 0 (short offsets)
        writeShort(0)             // glyphDataFormat
    }

    private fun hhea(numGlyphs: Int): ByteArray = bytes {
        writeInt(0x00010000)
        writeShort(800)           // ascent
        writeShort(-200)          // descent
        writeShort(0)             // lineGap
        writeShort(ADVANCE)       // advanceWidthMax
        writeShort(0)             // minLeftSideBearing
        writeShort(0)             // minRightSideBearing
        writeShort(ADVANCE)       // xMaxExtent
        writeShort(1)             // caretSlopeRise
        writeShort(0)             // caretSlopeRun
        writeShort(0)             // caretOffset
        repeat(4) { writeShort(0) }
        writeShort(0)             // metricDataFormat
        // Equals numGlyphs, so hmtx holds one full advance/bearing pair per glyph and no trailing
        // bearings.
        writeShort(numGlyphs)
    }

    private fun hmtx(numGlyphs: Int): ByteArray = bytes {
        repeat(numGlyphs) {
            writeShort(ADVANCE)   // advanceWidth
            writeShort(0)         // leftSideBearing
        }
    }

    private fun maxp(numGlyphs: Int): ByteArray = bytes {
        writeInt(0x00010000)      // TrueType version
        writeShort(numGlyphs)
        repeat(13) { writeShort(0) }
    }

    private fun post(): ByteArray = bytes {
        writeInt(0x00030000)      // format 3.0 = no glyph names
        writeInt(0)               // italicAngle
        writeShort(-100)          // underlinePosition
        writeShort(50)            // underlineThickness
        writeInt(0)               // isFixedPitch
        repeat(4) { writeInt(0) } // min/max memory
    }

    private fun os2(chars: List<Int>): ByteArray = bytes {
        writeShort(4)             // version 4
        writeShort(ADVANCE)       // xAvgCharWidth
        writeShort(400)           // weight: regular
        writeShort(5)             // width: medium
        writeShort(0)             // embedding: installable
        repeat(10) { writeShort(0) } // subscript/superscript/strikeout metrics
        writeShort(0)             // familyClass: no classification
        write(ByteArray(10))      // Panose: all "any"
        repeat(4) { writeInt(0) } // unicodeRange1..4 — no coverage claims
        val vendor = "NONE".toByteArray(Charsets.US_ASCII) // achVendID
        write(vendor)
        writeShort(0x0040)        // fsSelection: REGULAR
        // The field is 16-bit, so astral code points are capped at 0xFFFF; with no characters the
        // space code is reported.
        writeShort(chars.firstOrNull()?.coerceAtMost(0xFFFF) ?: 0x20) // usFirstCharIndex
        writeShort(chars.lastOrNull()?.coerceAtMost(0xFFFF) ?: 0x20)  // usLastCharIndex
        writeShort(800)           // sTypoAscender
        writeShort(-200)          // sTypoDescender
        writeShort(0)             // sTypoLineGap
        writeShort(800)           // usWinAscent
        writeShort(200)           // usWinDescent (unsigned)
        writeInt(0x00000001)      // codePageRange1: Latin 1
        writeInt(0)               // codePageRange2
        writeShort(500)           // sxHeight
        writeShort(700)           // sCapHeight
        writeShort(0)             // usDefaultChar
        writeShort(0x20)          // usBreakChar (space)
        writeShort(1)             // usMaxContext
    }

    private fun cmap(chars: List<Int>): ByteArray {
        // Runs of consecutive code points with consecutive glyphs share one group.
        data class Group(val startChar: Int, val endChar: Int, val startGlyph: Int)
        val groups = mutableListOf<Group>()
        chars.forEachIndexed { i, cp ->
            val glyph = i + 1
            val last = groups.lastOrNull()
            /**
             * Glyph ids rise by one per code point, so a group extends exactly when the code point
             * follows the previous end; e.g. 0x41,0x42,0x44 give groups (0x41..0x42 → 1) and (0x44
             * → 3).
             */
            if (last != null && cp == last.endChar + 1 && glyph == last.startGlyph + (cp - last.startChar)) {
                groups[groups.size - 1] = last.copy(endChar = cp)
            } else {
                groups.add(Group(cp, cp, glyph))
            }
        }
        val subtable = bytes {
            writeShort(12)        // format 12: segmented coverage for full Unicode range
            writeShort(0)         // reserved
            // 16 bytes of header plus 12 per group; with two groups the length is 40.
            writeInt(16 + groups.size * 12) // subtable length
            writeInt(0)           // language
            writeInt(groups.size)
            for (g in groups) {
                writeInt(g.startChar)
                writeInt(g.endChar)
                writeInt(g.startGlyph)
            }
        }
        return bytes {
            writeShort(0)         // version
            writeShort(1)         // numTables
            writeShort(3)         // platformID Windows
            writeShort(10)        // encodingID 10 (full Unicode)
            // The subtable follows the 4-byte cmap header and one 8-byte encoding record, hence
            // offset 12.
            writeInt(12)          // offset of the single subtable
            write(subtable)
        }
    }

    private fun name(): ByteArray {
        // US-English Windows records only.
        val records = listOf(
            1 to "Bradania Invisible Text",    // family
            2 to "Regular",                   // subfamily
            4 to "Bradania Invisible Text",    // full name
            6 to NAME,                        // PostScript name
        )
        // UTF-16BE matches the Windows Unicode BMP encoding declared in each record.
        val strings = records.map { it.second.toByteArray(Charsets.UTF_16BE) }
        return bytes {
            writeShort(0)                     // format
            writeShort(records.size)
            // Strings follow the 6-byte header and one 12-byte record per name.
            writeShort(6 + records.size * 12) // string storage offset
            var offset = 0
            records.forEachIndexed { i, (id, _) ->
                writeShort(3)                 // platformID Windows
                writeShort(1)                 // encodingID Unicode BMP
                writeShort(0x0409)            // languageID en-US
                writeShort(id)
                // Lengths are in bytes of UTF-16BE, twice the count of BMP characters.
                writeShort(strings[i].size)
                writeShort(offset)
                offset += strings[i].size
            }
            for (s in strings) write(s)
        }
    }

    // --- sfnt assembly --------------------------------------------------------

    private fun sfnt(tables: Map<String, ByteArray>): ByteArray {
        val n = tables.size
        // For 10 tables: pow2 = 8, searchRange = 128, entrySelector = 3, rangeShift = 160 - 128 =
        // 32.
        val pow2 = Integer.highestOneBit(n)
        val entrySelector = Integer.numberOfTrailingZeros(pow2)
        // Offsets of the first table start after the 12-byte offset table plus one 16-byte record
        // per table.
        val headerLen = 12 + n * 16

        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply {
            writeInt(0x00010000)          // sfnt version: TrueType
            writeShort(n)
            writeShort(pow2 * 16)
            writeShort(entrySelector)
            writeShort(n * 16 - pow2 * 16)
        }

        val header = DataOutputStream(out)
        val body = ByteArrayOutputStream()
        var offset = headerLen
        var headOffset = -1
        // Tags must be exactly four ASCII bytes; "OS/2" sorts before lowercase tags because
        // uppercase letters have lower codes.
        for ((tag, data) in tables) {          // TreeMap → tag-sorted, as the spec requires
            header.write(tag.toByteArray(Charsets.US_ASCII)) // tag reads as a 4-byte ASCII string
            header.writeInt(checksum(data))
            header.writeInt(offset)
            header.writeInt(data.size)
            if (tag == "head") headOffset = offset
            body.write(data)
            // Each table starts on a 4-byte boundary; a 54-byte head pads to 56, so the next
            // offset grows by 56 while the recorded length stays 54.
            val padded = (data.size + 3) / 4 * 4
            repeat(padded - data.size) { body.write(0) }
            offset += padded
        }
        out.write(body.toByteArray())
        val font = out.toByteArray()

        // checkSumAdjustment: sum of the whole file is 0xB1B0AFBA when correct
        // (OpenType spec), so store 0xB1B0AFBA - sum(file with the field zeroed).
        if (headOffset >= 0) {
            // The field was written as zero when the checksum is taken, so the sum covers the file
            // minus the adjustment; masking to unsigned and subtracting from 0xB1B0AFBA, then
            // truncating to Int, wraps modulo 2^32 as the format expects.
            val adjustment = (0xB1B0AFBAL - (checksum(font).toLong() and 0xFFFFFFFFL)).toInt()
            for (i in 0 until 4) {
                // Writes the adjustment big-endian over the zero placeholder, 8 bytes into the
                // head table (after version and fontRevision).
                font[headOffset + 8 + i] = (adjustment ushr (24 - 8 * i)).toByte()
            }
        }
        return font
    }

    /** Sum of `data` as big-endian uint32s (zero-padded to a 4-byte multiple). */
    private fun checksum(data: ByteArray): Int {
        var sum = 0
        var i = 0
        while (i < data.size) {
            var word = 0
            for (k in 0 until 4) {
                // Bytes past the end count as zero, matching the padding added between tables.
                val b = if (i + k < data.size) data[i + k].toInt() and 0xFF else 0
                word = (word shl 8) or b
            }
            sum += word
            i += 4
        }
        // Int addition wraps modulo 2^32, the same as the unsigned sum the format defines.
        return sum // wrapping overflow is intended
    }
}
