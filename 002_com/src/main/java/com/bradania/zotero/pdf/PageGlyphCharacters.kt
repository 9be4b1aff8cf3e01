package com.bradania.zotero.pdf

/**
 * Maps the characters of a page to the glyphs they were drawn with.
 */
class PageGlyphCharacters(
    /** Indexed by character. Holds `-1` where no glyph stands for the character. */
    private val glyphOfCharacter: IntArray,
    /** Indexed by character. The character's code point, zero or less where it has none. */
    private val unicode: IntArray,
) {
    /**
     * Both arrays are indexed by character, so a length mismatch would let a lookup in one overrun
     * the other.
     */
    init {
        if (glyphOfCharacter.size != unicode.size) {
            throw IllegalArgumentException("${glyphOfCharacter.size} glyphs for ${unicode.size} characters")
        }
    }

    /** The printable, non-space characters drawn with any of [glyphs], which must be sorted. */
    fun characters(glyphs: IntArray): IntArray {
        // An empty glyph set can match nothing, so the scan over every character is skipped.
        if (glyphs.isEmpty()) {
            return IntArray(0)
        }
        return glyphOfCharacter.indices
            .filter { character ->
                val glyph = glyphOfCharacter[character]
                val code = unicode[character]
                // The binary search is only correct when the glyph array is sorted ascending;
                // unsorted input silently misses matches.
                glyph >= 0 && glyphs.binarySearch(glyph) >= 0
                        && code > 32 && !Character.isISOControl(code)
                        && !CoreGlyphJoin.isSpaceCharacter(code)
            }.toIntArray()
    }

    /** The text of [characters], skipping those without a valid code point. */
    fun spell(characters: IntArray) = buildString {
        // Indices past the end of the code point table are skipped rather than thrown on.
        characters.forEach { transcription -> unicode.getOrNull(transcription)?.takeIf { Character.isValidCodePoint(it) && it > 0 }
            ?.let { appendCodePoint(it) } }
    }

    companion object {
        /** Runs of consecutive indices in [characters], which must be ascending. */
        fun runs(characters: IntArray): List<IntRange> = buildList {
            // A last of -2 makes the first character always start a run, since no index equals -1.
            var start = -1
            var last = -2
            for (character in characters) {
                if (character != last + 1) {
                    if (start >= 0) {
                        add(start..last)
                    }
                    start = character
                }
                last = character
            }
            // Closes the final run, which the loop only emits on a break; an empty input adds
            // nothing.
            if (start >= 0) {
                add(start..last)
            }
        }
    }
}
