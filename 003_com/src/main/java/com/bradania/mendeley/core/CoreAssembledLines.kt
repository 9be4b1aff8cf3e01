/*
 * Decodes a little-endian binary line buffer from the native core into three flat arrays and reads
 * them back per line. [decode] checks the 24-byte header, then that the size matches the counts
 * exactly, then copies each 64-byte line record into the heads and reals arrays and the trailing
 * entry ints into entries. Every accessor then finds its value by multiplying the line index by
 * the array's stride.
 */
package com.bradania.mendeley.core

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Assembled lines decoded from the native core's line buffer: per line
 * a head (first entry, entry count, direction, flags) and its geometry
 * (baseline, size, bounding box), plus the glyph entries of all lines.
 * Everything is copied out of the buffer while decoding.
 */
class CoreAssembledLines private constructor(
    val page: Int,
    val truncated: Boolean,
    private val heads: IntArray,
    private val reals: DoubleArray,
    private val entries: IntArray,
) {
    /**
     * Four head ints per line, so 12 ints give 3 lines.
     */
    val count: Int get() = heads.size / HEAD

    /**
     * Returns a copy. [decode] checks that the lines' ranges tile entries in order, so the range
     * always stays inside it.
     */
    fun glyphs(line: Int): IntArray {
        val first = heads[line * HEAD]
        val length = heads[line * HEAD + 1]
        return entries.copyOfRange(first, first + length)
    }

    fun direction(line: Int): Int = heads[line * HEAD + 2]

    fun flags(line: Int): Int = heads[line * HEAD + 3]

    /**
     * Parses as (flags and flag) != 0: with flags 6, TURNED (4) gives true and DROP_CAP (8) gives
     * false.
     */
    fun has(line: Int, flag: Int): Boolean = flags(line) and flag != 0

    /**
     * Each line's six doubles are, in order: baseline, size, minX, minY, maxX, maxY.
     */
    fun baseline(line: Int): Double = reals[line * REALS]
    fun size(line: Int): Double = reals[line * REALS + 1]
    fun minX(line: Int): Double = reals[line * REALS + 2]
    fun minY(line: Int): Double = reals[line * REALS + 3]
    fun maxX(line: Int): Double = reals[line * REALS + 4]
    fun maxY(line: Int): Double = reals[line * REALS + 5]

    companion object {
        // Line directions.
        const val RIGHT = 0
        const val UP = 1
        const val LEFT = 2
        const val DOWN = 3
        const val OTHER = 4

        /** Line flag: the line carries sub/superscripts. */
        const val SCRIPTS = 2

        /** Line flag: the line is turned. */
        const val TURNED = 4

        /** Line flag: the line opens a drop cap. */
        const val DROP_CAP = 8

        private const val HEADER = 24
        /**
         * A line record is 4 ints (16 bytes) followed by 6 doubles (48 bytes), which is why reals
         * start at offset + 16.
         */
        private const val LINE_BYTES = 64
        private const val HEAD = 4
        private const val REALS = 6

        fun decode(bytes: ByteArray): CoreAssembledLines {
            if (bytes.size < HEADER) throw IllegalArgumentException("line buffer of ${bytes.size} bytes")
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // "RLA1" little-endian
            if (buffer.getInt(0) != 0x31_41_4C_52) {
                throw IllegalArgumentException("not a line buffer")
            }
            val page = buffer.getInt(4)
            val flags = buffer.getInt(8)
            val lineCount = buffer.getInt(12)
            val entryCount = buffer.getInt(16)
            if (buffer.getInt(20) != LINE_BYTES) {
                throw IllegalArgumentException("${buffer.getInt(20)} bytes a line")
            }
            if (lineCount < 0 || entryCount < 0) throw IllegalArgumentException("negative count")
            // The sum is done in Long so large counts cannot overflow. For example, 2 lines and 5
            // entries need 24 + 128 + 20 = 172 bytes.
            val expected = HEADER.toLong() + lineCount.toLong() * LINE_BYTES + entryCount * 4L
            if (expected != bytes.size.toLong()) {
                throw IllegalArgumentException("a line buffer of ${bytes.size} bytes for $lineCount lines and $entryCount entries")
            }
            val heads = IntArray(lineCount * HEAD)
            val reals = DoubleArray(lineCount * REALS)
            var offset = HEADER
            var consumed = 0
            for (line in 0 until lineCount) {
                for (i in 0 until HEAD) heads[line * HEAD + i] = buffer.getInt(offset + i * 4)
                for (i in 0 until REALS) reals[line * REALS + i] = buffer.getDouble(offset + 16 + i * 8)
                // A line's first entry must equal the number of entries consumed so far. This
                // rules out gaps and overlaps, which [glyphs] relies on.
                if (heads[line * HEAD] != consumed || heads[line * HEAD + 1] < 0) {
                    throw IllegalArgumentException("line $line's entries out of turn")
                }
                consumed += heads[line * HEAD + 1]
                offset += LINE_BYTES
            }
            if (consumed != entryCount) {
                throw IllegalArgumentException("the lines name $consumed entries of $entryCount")
            }
            val values = IntArray(entryCount)
            for (i in 0 until entryCount) {
                values[i] = buffer.getInt(offset + i * 4)
            }
            // Bit 0 of the header flags marks the buffer as truncated.
            return CoreAssembledLines(page, flags and 1 != 0, heads, reals, values)
        }
    }
}
