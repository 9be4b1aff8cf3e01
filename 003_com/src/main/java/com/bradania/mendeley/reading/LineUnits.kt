/*
 * Holds compact geometry for the characters of one text line. There is a flat float array of four
 * values per character and one flag byte per character. Instances come from decode, which reads a
 * little-endian blob of five doubles per character behind a 16-byte header, or from the of and
 * withFaces builders. Readers index characters by unit number and use isKnown to skip characters
 * without geometry. dropFirst gives the tail of a line as a new, independent instance.
 */
package com.bradania.mendeley.reading

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Per-character geometry for one line's text: left and right edge, baseline and font size,
 * plus one bits byte per character (face class and flags).
 */
class LineUnits private constructor(
    private val values: FloatArray,  // 4 per char: startX, endX, baseline, fontSize (0 = unknown)
    private val bits: ByteArray,     // per char: bits 0-2 face class, 0x8 hangs, 0x10 mono
) {
    /**
     * The number of characters comes from the bits array; values always holds four times as many
     * floats.
     */
    val count: Int get() = bits.size

    /**
     * The accessors do no range check of their own, so an out-of-range unit throws from the array
     * access.
     */
    fun x0(unit: Int): Float = values[unit * 4]
    fun x1(unit: Int): Float = values[unit * 4 + 1]
    fun y(unit: Int): Float = values[unit * 4 + 2]
    fun size(unit: Int): Float = values[unit * 4 + 3]
    /**
     * Face values 0 to 7 outside the enum's range fall back to UNKNOWN rather than throwing.
     */
    fun face(unit: Int): FaceClass =
        FaceClass.entries.getOrElse(bits[unit].toInt() and FACE_MASK) { FaceClass.UNKNOWN }

    /** Whether the char carries the hanging-mark flag. */
    fun hangs(unit: Int): Boolean = bits[unit].toInt() and HANGS != 0
    /** Whether the char carries the monospace flag. */
    fun mono(unit: Int): Boolean = bits[unit].toInt() and MONO != 0
    /** The raw bits of the char, as an unsigned value. */
    fun bits(unit: Int): Int = bits[unit].toInt() and 0xFF

    /** Whether this char is in range and has real geometry (a positive font size). */
    fun isKnown(unit: Int): Boolean = unit in 0 until count && size(unit) > 0f

    /** Signed distance x0(to) − x0(from); null when either char has no geometry. */
    fun originDistance(from: Int, to: Int): Double? {
        // Out-of-range indices also yield null here, because isKnown checks the range first.
        if (!isKnown(from) || !isKnown(to)) return null
        // Both edges are widened before subtracting, so the difference keeps the widened
        // precision.
        return x0(to).toDouble() - x0(from).toDouble()
    }

    /** The units with their first [n] characters removed, or null when nothing is left
     *  (`n <= 0` returns `this` unchanged). Unit i of the result corresponds to unit `n + i`. */
    fun dropFirst(n: Int): LineUnits? {
        if (n <= 0) return this
        // When n reaches count nothing is left, and an empty LineUnits is never built.
        if (n >= count) return null
        // Both ranges are copied, so the tail shares no array with this instance.
        return LineUnits(
            values.copyOfRange(n * 4, values.size),
            bits.copyOfRange(n, bits.size),
        )
    }

    // Content equality over both arrays.
    override fun equals(other: Any?): Boolean = other is LineUnits
        && values.contentEquals(other.values) && bits.contentEquals(other.bits)
    /**
     * The hash combines both arrays' contents so it stays consistent with equals.
     */
    override fun hashCode(): Int = 31 * values.contentHashCode() + bits.contentHashCode()
    /**
     * The text gives only the counts, never coordinates.
     */
    override fun toString(): String = "LineUnits($count, known ${(0 until count).count { isKnown(it) }})"

    companion object {
        /**
         * The low three bits hold a FaceClass ordinal, which allows up to eight values.
         */
        const val FACE_MASK = 0x07
        const val HANGS = 0x08
        const val MONO = 0x10

        /** The blob magic as a little-endian uint32. */
        private const val MAGIC = 0x31554C52
        /** Header: magic, (unused), count, fields per char — one uint32 each, little-endian. */
        private const val HEADER = 16
        /** Fields per char: x0, x1, baseline, size, bits — one double each. */
        private const val VALUES = 5

        /** Parse the blob; null on a malformed or incompatible blob. */
        fun decode(bytes: ByteArray): LineUnits? = decode(bytes, 0, bytes.size)

        /** Reads the blob in place at [offset] within a larger array. */
        internal fun decode(bytes: ByteArray, offset: Int, length: Int): LineUnits? {
            // The range checks come before any read, so getInt never runs past the array.
            if (length < HEADER || offset < 0 || offset + length > bytes.size) return null
            // The reads use absolute indexes from offset, so the buffer's position never matters
            // and bytes outside the range are never read.
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            if (buffer.getInt(offset) != MAGIC) return null
            // A fields-per-char value other than 5 is treated as an incompatible layout and
            // rejected.
            if (buffer.getInt(offset + 12) != VALUES) return null
            // The count is at header offset 8, and the word at offset 4 is never read.
            val count = buffer.getInt(offset + 8)
            // The length must match exactly, so a count of 3 needs 16 + 3 × 40 = 136 bytes;
            // trailing or missing bytes reject the blob.
            if (count <= 0 || length != HEADER + count * VALUES * 8) return null
            // The floats keep the four geometry fields; the fifth field goes to bits.
            val values = FloatArray(count * 4)
            val bits = ByteArray(count)
            for (unit in 0 until count) {
                // Each char's record starts 40 bytes after the previous one (5 doubles of 8
                // bytes); for unit 2 that is offset + 16 + 80.
                val at = offset + HEADER + unit * VALUES * 8
                // The four geometry doubles are narrowed to Float, so precision beyond Float is
                // lost.
                for (k in 0..3) values[unit * 4 + k] = buffer.getDouble(at + k * 8).toFloat()
                // The bits field is stored as a double and narrowed through Int to Byte, so only
                // its low eight bits survive.
                bits[unit] = buffer.getDouble(at + 4 * 8).toInt().toByte()
            }
            // A blob that passes every check yields exactly count characters, which is never zero.
            return LineUnits(values, bits)
        }

        /** Builds units from (x0, x1, baseline, fontSize) tuples. */
        internal fun of(vararg units: FloatArray): LineUnits {
            // The flat array is laid out four floats per char, so index 9 reads units[2][1], the
            // right edge of the third char.
            val values = FloatArray(units.size * 4) { units[it / 4][it % 4] }
            // Known geometry is classed as TEXT.
            val bits = ByteArray(units.size) { if (units[it][3] > 0f) FaceClass.TEXT.ordinal.toByte() else 0 }
            return LineUnits(values, bits)
        }

        /**
         * units, faces and hangs are read by the same index, so faces and hangs need at least as
         * many entries as units; the mono flag is never set here.
         */
        internal fun withFaces(units: List<FloatArray>, faces: List<FaceClass>, hangs: List<Boolean> = List(units.size) { false }): LineUnits {
            val values = FloatArray(units.size * 4) { units[it / 4][it % 4] }
            val bits = ByteArray(units.size) {
                // Chars without a positive size get bits 0, dropping the face and the hang flag
                // even when given.
                if (units[it][3] > 0f) ((faces[it].ordinal) or (if (hangs[it]) HANGS else 0)).toByte() else 0
            }
            return LineUnits(values, bits)
        }
    }
}
