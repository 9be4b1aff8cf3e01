package com.bradania.mendeley.translation

import kotlin.text.Regex

/**
 * Math checks for the painted translation route: whether masked text still exposes math,
 * and whether formula masks are flat enough to paint.
 */
object TranslationPaintMath {

    /** Object replacement character standing in for a placeholder. */
    private const val ATOM = 0xFFFC

    /** ⟦N⟧ placeholder shapes, replaced by [ATOM] for exposure checks. */
    private val MARKER = Regex("⟦\\p{Nd}{1,2}⟧")

    /**
     * Measured in UTF-16 chars, not code points, so a 48-char limit may hold fewer surrogate-pair
     * letters.
     */
    const val FLAT_MASK_LENGTH = 48

    /** Punctuation and operators allowed in a flat formula. */
    private val FLAT_PUNCTUATION = setOf(
        '-'.code, 0x2010, 0x2011, 0x2012, 0x2013, 0x2212,        // hyphens and dashes
        ','.code, '.'.code, '\''.code, 0x2019,                   // separators, possessive apostrophe
        '('.code, ')'.code, '['.code, ']'.code,                  // brackets
        '/'.code, 0x2215,                                        // division slashes
        '+'.code, 0x00D7, 0x00B7, 0x22C5, 0x2219,                // sums, products
        '%'.code, 0x00B0, 0x2032, 0x2033,                        // percent, degree, primes
        0x00B1, '<'.code, '>'.code, '='.code,                    // plus-minus, comparisons
        0x2264, 0x2265, 0x2266, 0x2267, 0x2248, 0x223C,          // comparisons, approx, similar
    )

    private fun withoutMarkers(maskedText: String): String {
        // Fast path: without the opening bracket no marker can match, so the regex is skipped.
        if (!maskedText.contains('⟦')) return maskedText
        // Each placeholder becomes one U+FFFC, so its digits are not counted as math by the
        // signature.
        return MARKER.replace(maskedText, String(Character.toChars(ATOM)))
    }

    /** Whether masked text would expose math: signature tokens beyond prose arrows, a minus,
     *  or a Greek character outside a fused run. */
    fun carriesExposedMath(maskedText: String): Boolean {
        val text = withoutMarkers(maskedText)
        val signature = TranslationMathFidelity.signature(text)
        val tokens = signature.counts.values.sum()
        // Prose arrows are the only tokens tolerated. A single minus always counts as exposed
        // math.
        if (tokens > signature.proseArrows || signature.minuses > 0) return true
        return carriesLoneGreek(text)
    }

    /** Whether any Greek character in [text] stands outside a fused Greek run. */
    fun carriesLoneGreek(text: String): Boolean {
        // Indexes by code point, so astral math Greek (U+1D6A8 and up) is a single element for the
        // fused-run check.
        val s = text.codePoints().toArray()
        return s.indices.any { isGreek(s[it]) && !TranslationMathFidelity.isFusedGreek(s, it) }
    }

    /**
     * 902 is 0x386. The range starts there and excludes U+0387.
     */
    private fun isGreek(u: Int): Boolean =
        u in 902..0x3FF && u != 0x0387 ||   // Greek and Coptic, minus the ·
        u in 0x1F00..0x1FFF ||              // Greek Extended (polytonic)
        u == 0x00B5 ||                      // µ micro sign
        u == 0x2126 || u == 0x2206 ||       // Ω ohm, ∆ increment
        u in 0x1D6A8..0x1D7CB               // math italic/bold Greek

    /** Whether every mask is flat and its trimmed formula text appears in the translation. */
    fun paintsFormulas(
        masks: List<TranslationInlineMath.Mask>,
        translation: String,
    ): Boolean = masks.all { isFlat(it) && translation.contains(it.text.trim()) }

    /** Whether [translation] contains the trimmed text of every mask, flat or not. */
    fun carriesFormulas(masks: List<TranslationInlineMath.Mask>, translation: String): Boolean =
        masks.all { it.text.trim() in translation }

    /** Whether a mask has flat text and is not taller than 1.9 times its font size. */
    fun isFlat(mask: TranslationInlineMath.Mask): Boolean =
        isFlatText(mask.text) &&
            !(mask.span.fontSize > 0f && mask.span.height > mask.span.fontSize * 1.9f)

    /** The text half of [isFlat]. */
    fun isFlatText(text: String): Boolean {
        // An empty string is never flat, though an all-space one is.
        if (text.isEmpty() || text.length > FLAT_MASK_LENGTH) return false
        var i = 0
        while (i < text.length) {
            val u = text.codePointAt(i)
            if (!isFlatCharacter(u)) return false
            // Advances by 2 over surrogate pairs, so astral letters are checked whole.
            i += Character.charCount(u)
        }
        return true
    }

    private fun isFlatCharacter(u: Int): Boolean = when {
        // Plain, no-break, thin and narrow no-break spaces.
        u == ' '.code || u == 0x00A0 || u == 0x2009 || u == 0x202F -> true
        u in 0x2070..0x209F -> true                            // super/subscripts
        u == 0x00B2 || u == 0x00B3 || u == 0x00B9 -> true      // ² ³ ¹
        u in FLAT_PUNCTUATION -> true
        // Letters and decimal digits.
        else -> when (Character.getType(u)) {
            Character.UPPERCASE_LETTER.toInt(),
            Character.LOWERCASE_LETTER.toInt(),
            Character.TITLECASE_LETTER.toInt(),
            Character.OTHER_LETTER.toInt(),
            Character.DECIMAL_DIGIT_NUMBER.toInt(),
            -> true
            else -> false
        }
    }
}
