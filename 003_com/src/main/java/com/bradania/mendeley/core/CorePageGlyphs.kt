/*
 * Holds one decoded page from the core's glyph buffer: a flat double array with nine values per
 * glyph, rule and picture rectangles, font descriptions and a truncation flag. decode checks the
 * header and the exact buffer length, then builds the base view. withLines and withArtifacts
 * return copies that share every array and list and add the assembled lines or the detected
 * overlays. The per-glyph accessors index straight into values. traits is a bit set that has tests
 * against the flag constants in the companion.
 */
package com.bradania.mendeley.core

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Decoded view of one page's characters as a flat array of STRIDE doubles per glyph, alongside the
 * page's fonts, rules and pictures. Copies share these arrays rather than duplicating them.
 */
class CorePageGlyphs(
    val page: Int,
    val values: DoubleArray,
    val fonts: List<CoreFont>,
    val rules: DoubleArray,
    val pictures: DoubleArray,
    val truncated: Boolean,
    val artifacts: List<CoreArtifact> = emptyList(),
    /** Structural facts the core derived for the page — null on
     *  buffers decoded straight through [decode]; [withLines] fills it. */
    val lines: CoreAssembledLines? = null,
) {
    /**
     * Integer division, so a trailing partial record is never counted. decode only ever builds
     * whole records.
     */
    val count: Int get() = values.size / STRIDE

    /** A copy carrying the page's detected print overlays. */
    fun withArtifacts(artifacts: List<CoreArtifact>): CorePageGlyphs =
        copy(artifacts = artifacts)

    /**
     * CorePdfDocument.glyphs calls this before withArtifacts, and the artifacts from an earlier
     * copy survive either way.
     */
    fun withLines(lines: CoreAssembledLines): CorePageGlyphs = copy(lines = lines)

    /**
     * Only artifacts and lines vary between copies, so withArtifacts and withLines each keep what
     * the other set.
     */
    private fun copy(
        artifacts: List<CoreArtifact> = this.artifacts,
        lines: CoreAssembledLines? = this.lines,
    ): CorePageGlyphs =
        CorePageGlyphs(page, values, fonts, rules, pictures, truncated, artifacts, lines)

    /** The print overlay `i` sits in, if the core detected one there. */
    fun artifactKind(i: Int): CoreArtifact.Kind? =
        if (has(i, ARTIFACT)) artifacts.firstOrNull { it.contains(i) }?.kind else null

    /**
     * Glyph i occupies values[i*9 .. i*9+8]. For example, glyph 2's origin X is values[18] and its
     * traits are values[26].
     */
    fun originX(i: Int): Double = values[i * STRIDE]
    fun originY(i: Int): Double = values[i * STRIDE + 1]
    fun baselineDx(i: Int): Double = values[i * STRIDE + 2]
    fun baselineDy(i: Int): Double = values[i * STRIDE + 3]
    fun advance(i: Int): Double = values[i * STRIDE + 4]
    fun size(i: Int): Double = values[i * STRIDE + 5]
    /**
     * Integer fields travel as doubles and are truncated back to whole numbers here.
     */
    fun font(i: Int): Int = values[i * STRIDE + 6].toInt()
    /**
     * Codes travel as doubles, so a code comes back exact only while it fits a double's 53-bit
     * mantissa.
     */
    fun code(i: Int): Long = values[i * STRIDE + 7].toLong()
    fun traits(i: Int): Int = values[i * STRIDE + 8].toInt()

    /**
     * Traits are a bit set, so a glyph can carry several flags at once.
     */
    fun has(i: Int, trait: Int): Boolean = traits(i) and trait != 0

    /** Name of the font behind [font], or empty when the index has none. */
    fun fontName(i: Int): String =
        fonts.getOrNull(font(i))?.name ?: ""

    companion object {
        /**
         * The number of doubles per glyph. decode rejects any buffer whose header gives a
         * different stride.
         */
        const val STRIDE = 9

        private const val MAGIC = 0x31475052  // "RPG1", little-endian
        /**
         * Eight little-endian ints fill the 32-byte header: magic, page, flags, glyph count,
         * stride, font count, rule count and picture count.
         */
        private const val HEADER = 32

        /**
         * Trait bits; each is a distinct power of two, so has can test them one at a time.
         */
        const val INVISIBLE   = 1
        const val IN_FORM     = 2
        const val CLIPPED_AWAY = 4

        /** No ink at these settings. */
        const val BLANK        = 8

        /** Placed by a guess rather than by the font program. */
        const val GUESSED_PLACE = 16

        /** [code] is a stand-in for the original glyph. */
        const val REPLACED     = 32

        /** A clip to show and a clip only. */
        const val CLIP_ONLY    = 64

        /** Part of a detected artifact — a running header or footer, a
         *  watermark, a stamp. */
        const val ARTIFACT     = 128

        /**
         * Layout after the 32-byte header: glyph doubles, then four doubles per rule and per
         * picture, then two extents per font. These are followed by one fixed-pitch byte per font
         * and, per font, a 4-byte length and a UTF-8 name. Throws IllegalArgumentException on any
         * mismatch.
         */
        fun decode(bytes: ByteArray): CorePageGlyphs {
            // The header must be present before any of the absolute reads below.
            require(bytes.size >= HEADER) { "glyph buffer of ${bytes.size} bytes" }
            val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            require(b.getInt(0) == MAGIC) { "not a glyph buffer" }

            val page = b.getInt(4)
            // Only bit 0 of flags is used, and it becomes truncated.
            val flags = b.getInt(8)
            val glyphCount = b.getInt(12)
            val stride = b.getInt(16)
            val nFonts = b.getInt(20)
            val nRules = b.getInt(24)
            val nPictures = b.getInt(28)
            require(stride == STRIDE) { "$stride values a glyph" }
            require(glyphCount >= 0 && nFonts >= 0 && nRules >= 0 && nPictures >= 0) { "negative count" }
            // The counts are widened to Long so that large header values cannot overflow before
            // the size check.
            val floats = glyphCount.toLong() * STRIDE + (nRules.toLong() + nPictures) * 4 + nFonts.toLong() * 2
            // The nFonts term covers the per-font fixed bytes. Name lengths are checked one at a
            // time as they are read.
            require(HEADER + floats * 8 + nFonts <= bytes.size) { "glyph buffer cut short" }

            // For example, 2 glyphs, 1 rule, no pictures and 1 font need 32 + (18 + 4 + 2) * 8 + 1
            // = 225 bytes before the font name's length and bytes.
            b.position(HEADER)
            // The reads follow the layout order, and each decodeReals call advances the position
            // past the doubles it read.
            val values = b.decodeReals(glyphCount * STRIDE)
            val rules = b.decodeReals(nRules * 4)
            val pictures = b.decodeReals(nPictures * 4)
            val extents = b.decodeReals(nFonts * 2)

            // Only a byte equal to exactly 1 marks a font as fixed. Any other value reads as
            // false.
            val fixed = BooleanArray(nFonts) { b.get().toInt() == 1 }

            // Each name is a 4-byte length followed by UTF-8 bytes, decoded straight from the
            // backing array at the buffer's current position.
            val fonts = List(nFonts) { i ->
                require(b.remaining() >= 4) { "glyph buffer cut short" }
                val n = b.getInt()
                require(n >= 0 && n <= b.remaining()) { "font name of $n bytes" }
                val name = String(bytes, b.position(), n, Charsets.UTF_8)
                b.position(b.position() + n)
                // Font i takes its extents from positions i*2 and i*2+1 and its fixed flag from
                // index i.
                CoreFont(name, extents[i * 2], extents[i * 2 + 1], fixed[i])
            }
            // Trailing bytes are rejected, so the buffer must end exactly after the last name.
            require(!b.hasRemaining()) { "${b.remaining()} bytes past the glyph buffer's end" }

            // artifacts and lines are left at their defaults, so a fresh decode carries neither.
            return CorePageGlyphs(
                page = page,
                values = values,
                fonts = fonts,
                rules = rules,
                pictures = pictures,
                truncated = flags and 1 != 0,
            )
        }

        /**
         * The view from asDoubleBuffer starts at the current position but does not move it, so the
         * position is advanced by hand, 8 bytes per double.
         */
        private fun ByteBuffer.decodeReals(n: Int): DoubleArray {
            val out = DoubleArray(n)
            asDoubleBuffer().get(out)
            position(position() + n * 8)
            return out
        }
    }
}
