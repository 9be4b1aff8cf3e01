package com.bradania.mendeley.ai

/** Rough token arithmetic for AI prompts. */
object PromptBudget {
    /** Estimated tokens: one per wide code point, one per four narrow ones, rounded up. */
    fun tokens(text: String): Int {
        var wide = 0
        var narrow = 0
        var i = 0
        while (i < text.length) {
            // Stepping by code point counts a surrogate pair once, so supplementary ideographs
            // count one wide token.
            val cp = text.codePointAt(i)
            if (isWide(cp)) wide++ else narrow++
            i += Character.charCount(cp)
        }
        // Narrow code points round up per four: 5 narrow and 2 wide give 2 + 2 = 4 tokens.
        return wide + (narrow + 3) / 4
    }

    /** Code points counted as one token each: CJK, Hangul and fullwidth forms. */
    fun isWide(codePoint: Int): Boolean =
        codePoint in 0x1100..0x11FF    // Hangul Jamo
            || codePoint in 0x2E80..0x9FFF  // CJK radicals, kana, CJK ideographs
            || codePoint in 0xA960..0xA97F  // Hangul Jamo Extended-A
            || codePoint in 0xAC00..0xD7FF  // Hangul Syllables, Hangul Jamo Extended-B
            || codePoint in 0xF900..0xFAFF  // CJK Compatibility Ideographs
            || codePoint in 0xFF00..0xFFEF  // Fullwidth forms
            || codePoint in 0x20000..0x3FFFF // Supplementary and Tertiary Ideographic Planes
}
