/*
 * Sorts font names into face classes by matching lowercased substrings against marker lists, and
 * separately tells whether a name is a typewriter font. ofFontNamed checks math markers first,
 * then weight or slant markers, then math-roman markers, and last a variable-font weight axis.
 * classes runs ofFontNamed over a font list and then uses the parallel usage counts to pick the
 * body font. The body font and its duplicates are forced to TEXT, so they are not read as emphasis
 * or math.
 */
package com.bradania.mendeley.reading

import java.util.Locale

/**
 * LineUnits stores an entry's ordinal in three bits and reads it back by index into entries, so
 * reordering or adding entries changes how stored bits decode.
 */
enum class FaceClass {
    UNKNOWN,
    TEXT,
    ITALIC,
    MATH_ROMAN,
    MATH,
    ;

    companion object {
        /**
         * Order of the checks in ofFontNamed matters: math markers win over the rest, then weight
         * or slant markers, then math roman.
         */
        private val MATH_FONT_MARKERS = listOf(
            "cmmi", "cmsy", "cmex", "cmbsy", "cmmib", "msam", "msbm",
            "math", "symbol", "esint",
            "rsfs", "eufm", "eufb", "eusm", "eusb",
            "wasy", "stmary",
            "txsy", "txex", "txmi",
            "rtxmi", "rtxbmi", "txbsy",
            "pxsy", "pxex", "pxmi",
            "rpxmi", "mtmi", "mtsy", "mtex", "mtmib", "mtbsy",
        )
        private val MATH_ROMAN_MARKERS = listOf("cmr", "rtxr", "txr", "rpxr", "pxr", "lmroman")
        private val VARIABLE_FACE_MARKERS = listOf(
            "ital", "oblique", "slant", "bold",
            "cmbx", "medi", "demi", "black", "heavy",
            "cmti", "cmsl",
            "sfti", "sfbx", "sfbi", "sfsl",
            "rtxb", "rtxi", "rpxb", "rpxi", "-it",
        )
        /**
         * Only isTypewriterFace reads these markers; ofFontNamed never does, so a typewriter font
         * still gets whichever class its other markers give.
         */
        private val TYPEWRITER_MARKERS = listOf(
            "cmtt", "cmitt", "cmsltt", "cmtcsc", "sftt", "sfit", "sfst", "sftc",
            "lmtt", "txtt", "pxtt",
            "courier", "nimbusmon", "typewriter", "monospace",
            "consolas", "menlo", "monaco", "inconsolata", "sourcecodepro", "firacode",
            "lucidaconsole", "lettergothic",
        )

        /** True iff [name] is a typewriter-style font — see [TYPEWRITER_MARKERS]. */
        fun isTypewriterFace(name: String): Boolean {
            // The marker checks use this lowercased copy, but the camel-case Mono scan below uses
            // the original name, because there case is the signal.
            val lowered = name.lowercase(Locale.ROOT)
            // "American Typewriter" is a proportional face despite its name.
            if (lowered.contains("americantypewriter")) return false
            // The "mono" suffix check catches names that end in it in any case.
            if (TYPEWRITER_MARKERS.any { lowered.contains(it) } || lowered.endsWith("mono")) return true

            // CamelCase `Mono` token, case-sensitive: it counts only when not
            // followed by a lower-case letter.
            var from = 0
            // For example "SansMono-Bold" counts because '-' follows, while "Monotype" is skipped
            // because 't' follows.
            while (true) {
                // The search is case-sensitive, so "MONO" or "mono" in mid-name is never found
                // here.
                val found = name.indexOf("Mono", from)
                if (found < 0) return false
                // A "Mono" at the very end of the name counts.
                val next = name.getOrNull(found + 4) ?: return true
                if (!next.isLowerCase()) return true
                // The scan resumes after this occurrence, so "MonoMonotype" still checks the
                // second match and then stops at 't'.
                from = found + 4
            }
        }

        /**
         * The markers are all lower case, so callers must pass an already lowercased name;
         * "CMMI10" unlowered matches nothing.
         */
        fun isMathFontName(lowered: String): Boolean
            = MATH_FONT_MARKERS.any { lowered.contains(it) }

        fun ofFontNamed(name: String): FaceClass {
            // Locale.ROOT keeps the lowercasing of 'I' the same on every device locale.
            val lowered = name.lowercase(java.util.Locale.ROOT)
            if (isMathFontName(lowered)) return MATH
            // Tested before math roman, so a name matching both markers is ITALIC, never
            // MATH_ROMAN.
            if (VARIABLE_FACE_MARKERS.any { lowered.contains(it) }) return ITALIC
            if (MATH_ROMAN_MARKERS.any { lowered.contains(it) }) return MATH_ROMAN
            // A variable-font weight axis in 16.16 fixed point, hex: "_wght2bc0000" is 0x2BC0000 /
            // 65536 = 700, so ITALIC. Missing, empty or overflowing digits read as 0, so TEXT.
            val axisAt = lowered.indexOf("_wght")
            if (axisAt >= 0) {
                val digits = lowered.substring(axisAt + "_wght".length)
                    .takeWhile { it in '0'..'9' || it in 'a'..'f' }
                // The division is integer, so the threshold is exact: 0x2580000 is 600 and counts,
                // while 0x257FFFF is 599 and does not.
                if ((digits.toULongOrNull(16) ?: 0U) / 65536U >= 600U)
                    return ITALIC
            }
            return TEXT
        }

        /**
         * fonts and counts are parallel, and counts[i] is the usage weight of fonts[i].
         */
        fun classes(fonts: List<String>, counts: IntArray): Array<FaceClass> {
            // Each name is classed on its own first; the steps below only turn MATH_ROMAN or
            // ITALIC into TEXT.
            val classes = Array(fonts.size) { ofFontNamed(fonts[it]) }
            // With mismatched counts no body font is chosen and the per-name classes stand.
            if (counts.size != fonts.size) return classes

            // The commonest non-math face is the body font.
            val body = counts.indices
                .filter { classes[it] != MATH }
                .maxByOrNull { counts[it] }
                ?: return classes

            // When math roman is the body face (e.g. Computer Modern prose),
            // every math-roman face is treated as text.
            if (classes[body] == MATH_ROMAN) {
                // If "CMR10" is commonest, then "CMR7" and "CMR12" also become TEXT.
                for (i in classes.indices) if (classes[i] == MATH_ROMAN) classes[i] = TEXT
            }

            // Every entry with the body's name becomes TEXT, even if its name alone classed it
            // ITALIC; on a tied count the first index is the body.
            for (i in classes.indices) {
                // Names are compared by string equality, so every repeat of the body name in the
                // list is reset, wherever it sits.
                if (fonts[i] != fonts[body]) continue
                classes[i] = TEXT
            }
            return classes
        }
    }
}
