/*
 * Holds what painting needs from a source paragraph. The reading extension builds it from the
 * masked text: it records whether exposed math remains and lists the numbers found.
 * keepsQuantities then checks a translation against those numbers as a multiset. quantitiesOf is
 * the single extractor used for both source and translation, so separators and markers are treated
 * the same on both sides.
 */
package com.bradania.mendeley.translation

/**
 * What the paint needs to know about a block's source paragraph: whether its scripts may be set
 * as typography, and the quantities a translation must keep.
 */
class TranslationPaintReading internal constructor(
    /** True when the source paragraph's neutral text leaves no math exposed. */
    val setsScriptsAsTypography: Boolean,
    /** The source's numbers, digits only, with their separators dropped. */
    private val quantities: List<String>,
) {
    /**
     * Whether [translation] still carries every number of the source paragraph, as often as the
     * source does. Decimal and thousands separators may change with the language.
     */
    fun keepsQuantities(translation: String): Boolean {
        if (quantities.isEmpty()) return true
        // Counts each digit string in the translation, for example {"1000": 1, "25": 1} for "1 000
        // et 2,5".
        val left = quantitiesOf(translation).groupingBy { it }.eachCount().toMutableMap()
        for (q in quantities) {
            // A source number that is missing, or used up by earlier matches, fails the check.
            // Extra numbers in the translation are allowed.
            val n = left[q] ?: return false
            if (n == 1) left.remove(q) else left[q] = n - 1
        }
        return true
    }

    internal companion object {
        /** ⟦N⟧ placeholder shapes; a formula mask is not a quantity of the prose. */
        private val MARKER = Regex("⟦\\p{Nd}{1,2}⟧")

        /** A number: digit groups with thousands separators, then an optional decimal part. */
        private val NUMBER = Regex("""\d+(?:[,.\u00A0\u202F ]\d{3})*(?:[.,]\d+)?""")

        /**
         * Markers are replaced by spaces first, so their digits never count and cannot join
         * neighbouring digits. "1,000 and 2.5" gives "1000" and "25".
         */
        fun quantitiesOf(text: String): List<String> =
            NUMBER.findAll(MARKER.replace(text, " ")).map { m -> m.value.filter(Char::isDigit) }.toList()
    }
}

/**
 * Reads [maskedText]: scripts are set as typography only when the text, markers aside, leaves no
 * math exposed.
 */
fun TranslationPaintMath.reading(maskedText: String): TranslationPaintReading =
    TranslationPaintReading(
        setsScriptsAsTypography = !carriesExposedMath(maskedText),
        quantities = TranslationPaintReading.quantitiesOf(maskedText),
    )
