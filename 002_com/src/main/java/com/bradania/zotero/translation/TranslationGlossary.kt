package com.bradania.zotero.translation

import com.bradania.mendeley.translation.TranslationText

/**
 * Validates, deduplicates and normalizes translation glossaries.
 */
object TranslationGlossary {
    const val LINE_LIMIT: Int = 40

    /**
     * Terms joined by "and", "or", "&", a comma or a semicolon name several concepts, so such
     * terms are discarded.
     */
    private val SEVERAL_CONCEPTS =
        Regex("[\\t\\n\\f\\r\\p{Z}](?:and|or|&)[\\t\\n\\f\\r\\p{Z}]|[,;]", RegexOption.IGNORE_CASE)

    /**
     * A trailing parenthetical gloss on a translation, in ASCII or full-width parentheses.
     */
    private val GLOSS =
        Regex("[\\t\\n\\f\\r\\p{Z}]*[（(]([^（）()]*)[）)][\\t\\n\\f\\r\\p{Z}]*\$")

    fun trimmed(text: String?): String? =
        text
            ?.let(TranslationText::lines)
            ?.asSequence()
            ?.map(TranslationText::trimmedSpaces)
            ?.filter { "=" in it }
            ?.take(LINE_LIMIT)
            ?.joinToString("\n")
            ?.takeIf(String::isNotEmpty)

    /** Parses "term = translation" lines, on the first "=" in grapheme order. */
    fun pairs(glossary: String?): List<Pair<String, String>> =
        glossary
            ?.let(TranslationText::lines)
            ?.mapNotNull { line ->
                val separator = firstEquals(line)
                if (separator < 0) {
                    return@mapNotNull null
                }
                val term = TranslationText.trimmedSpaces(line.substring(0, separator))
                val translation = TranslationText.trimmedSpaces(line.substring(separator + 1))
                if (term.isEmpty() || translation.isEmpty()) {
                    return@mapNotNull null
                }
                term to translation
            }
            .orEmpty()

    /** Index (in UTF-16 code units, as `substring` expects) of the first "=" grapheme, or -1. */
    private fun firstEquals(line: String): Int {
        // A fast exit that skips grapheme splitting for lines with no "=" at all.
        if ('=' !in line) {
            return -1
        }
        var index = 0
        for (grapheme in TranslationText.graphemes(line)) {
            if (grapheme == "=") {
                return index
            }
            // Advances by the grapheme's UTF-16 length, so the returned index stays valid for
            // substring even with surrogate pairs or combining marks.
            index += grapheme.length
        }
        return -1
    }

    /**
     * The prompt glossary: fixed theorem-environment labels and user terms, deduplicated,
     * capped at [LINE_LIMIT] lines.
     */
    fun prepared(
        text: String?,
        language: TranslationTargetLanguage,
        texts: List<String>,
    ): String? {
        val fixed = fixedLines(language, texts)
        // Lowercased for the comparison against variantKey of user terms, which lowercases and
        // drops non-alphanumerics, so a user entry for "Theorem" or "theorems" is dropped in
        // favour of the fixed label.
        val builtIn = LABELS.mapTo(HashSet(), String::lowercase)
        val user =
            pairs(validated(trimmed(text), language))
                .filterNot { (term, _) -> variantKey(term) in builtIn }
                .map { (term, translation) -> "$term = $translation" }

        // Fixed label lines come first, so when the cap is reached user terms are cut before
        // labels.
        val lines = (fixed.map { (label, rendering) -> "$label = $rendering" } + user).take(LINE_LIMIT)
        return lines.takeIf(List<String>::isNotEmpty)?.joinToString("\n")
    }

    fun validated(glossary: String?, language: TranslationTargetLanguage): String? {
        val seen = HashSet<String>()
        val seenTranslations = HashSet<String>()
        return pairs(glossary)
            .mapNotNull { (term, raw) ->
                val translation = strippedOfGloss(raw) ?: return@mapNotNull null
                if (!keeps(term, translation, language)) {
                    return@mapNotNull null
                }
                val key = variantKey(term)
                val translationKey = variantKey(translation)
                // A pair is dropped if its term or its translation repeats an earlier one under
                // variantKey, so the first occurrence wins and no two terms share a translation.
                if (key.isEmpty() || !seen.add(key) || !seenTranslations.add(translationKey)) {
                    return@mapNotNull null
                }
                "$term = $translation"
            }
            .takeIf(List<String>::isNotEmpty)
            ?.joinToString("\n")
    }

    fun keeps(term: String, translation: String, language: TranslationTargetLanguage): Boolean {
        // Terms shorter than three characters are discarded.
        if (TranslationText.count(term) < 3 || translation.isEmpty()) {
            return false
        }
        if (term.contains(SEVERAL_CONCEPTS)) {
            return false
        }
        // A translation with text outside the target script, apart from what the term itself
        // contains, is rejected.
        if (TranslationChecks.scriptLeaks(translation, language.script, term).isNotEmpty()) {
            return false
        }

        val forbidden = TranslationChecks.forbiddenHanzi(language.forbiddenHanzi)
        if (forbidden.isNotEmpty() && translation.codePoints().anyMatch(forbidden::contains)) {
            return false
        }

        // A term left untranslated is only kept if it has a capital or a digit.
        if (TranslationText.lowercasedPerScalar(collapse(term)) ==
            TranslationText.lowercasedPerScalar(collapse(translation)) &&
            TranslationText.graphemes(term).none {
                Character.isUpperCase(it.codePointAt(0)) || TranslationText.isNumeric(it.codePointAt(0))
            }
        ) {
            return false
        }

        return true
    }

    fun strippedOfGloss(translation: String): String? {
        // Without a trailing parenthetical, the translation is kept whole, only trimmed.
        val gloss = GLOSS.find(translation) ?: return TranslationText.trimmedSpaces(translation)
        val inside = gloss.groupValues[1]
        // Only a gloss whose letters are all below U+0250 (Latin, as with an English original in
        // parentheses) is stripped; any other gloss rejects the whole translation.
        val latinOnly = inside.codePoints().allMatch { !Character.isAlphabetic(it) || it < 0x250 }
        if (!latinOnly) {
            return null
        }
        return TranslationText.trimmedSpaces(translation.substring(0, gloss.range.first))
    }

    fun variantKey(term: String): String {
        var key =
            TranslationText.lowercasedPerScalar(term)
                .codePoints()
                .filter { TranslationText.isAlphabetic(it) || TranslationText.isNumeric(it) }
                .toArray()
                .let { String(it, 0, it.size) }
        // A plural "s" is dropped only for keys longer than four characters, so "terms" and "term"
        // share a key while short keys such as "gas" keep their "s".
        if (TranslationText.count(key) > 4 && key.endsWith("s")) {
            key = key.dropLast(1)
        }
        return key
    }

    /** The text's words joined by single spaces, for equality checks. */
    private fun collapse(text: String): String =
        TranslationText.words(text).joinToString(" ")

    // MARK: - Fixed theorem-environment labels

    /**
     * The built-in LaTeX theorem-environment names, parallel to [TranslationTargetLanguage.theoremLabels].
     */
    val LABELS = listOf(
        "Theorem", "Lemma", "Corollary", "Proposition", "Definition",
        "Proof", "Example", "Remark", "Assumption",
    )

    /**
     * zip stops at the shorter list, so a language with fewer theorem labels yields fewer pairs
     * and one with none yields an empty list.
     */
    fun fixedRenderings(language: TranslationTargetLanguage): List<Pair<String, String>> =
        LABELS.zip(language.theoremLabels)

    /**
     * The label lines to inject for the given source texts: only labels that occur in them.
     */
    fun fixedLines(language: TranslationTargetLanguage, texts: List<String>): List<Pair<String, String>> {
        val renderings = fixedRenderings(language)
        if (renderings.isEmpty() || texts.isEmpty()) {
            return emptyList()
        }
        val used = usedLabels(texts).toSet()
        return renderings.filter { it.first in used }
    }

    /** The built-in LaTeX theorem-environment labels that occur as headers in the text. */
    fun usedLabels(texts: List<String>): List<String> {
        if (texts.isEmpty()) {
            return emptyList()
        }
        val blob = texts.joinToString("\n")
        return LABELS.filter { label ->
            // A theorem-environment header, not a word in prose.
            Regex("(?<![A-Za-z])" + label + "s?[\\t\\n\\f\\r\\p{Z}]?(?:\\p{Nd}|[.:])").containsMatchIn(blob)
        }
    }

    // MARK: - Defined abbreviations

    /**
     * A short form together with the long form it was introduced with, both taken verbatim from
     * the source.
     */
    data class DefinedAbbreviation(
        val short: String,
        val long: String,
    )
    private val PARENTHETICAL = Regex("\\(([^()]{2,40})\\)")

    private const val SHORT_FORM_CHARACTERS =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-/&+'"

    private const val ROMAN_NUMERAL = "IVX"

    fun definedAbbreviations(text: String): List<DefinedAbbreviation> {
        val out = mutableListOf<DefinedAbbreviation>()
        val seen = HashSet<String>()
        for (match in PARENTHETICAL.findAll(text)) {
            val short = TranslationText.trimmedSpaces(
                match.groupValues[1]
                    .substringBefore(',')
                    .substringBefore(';')
            )
            if (!short.isShortForm() || short in seen) {
                continue
            }
            // The long form is looked for in the clause right before the parenthesis.
            val before = text.substring(0, match.range.first)
            // indexOfLast returns -1 when no delimiter occurs, so the clause is then the whole
            // preceding text.
            val clause = before.substring(before.indexOfLast { it in ".;:()[]" } + 1)
            val count = TranslationText.count(short)
            // Allows at most twice the short form's length and at most five extra words, e.g. a
            // 3-character short form looks at up to 6 words and an 8-character one at up to 13.
            val maxWords = minOf(count + 5, count * 2)
            val words = TranslationText.words(clause).takeLast(maxWords)
            if (words.isEmpty()) {
                continue
            }
            val longForm = longForm(short, words.joinToString(" ")) ?: continue
            // Marked seen only after a long form is found, so a later parenthetical can still
            // define a short form whose first occurrence had no long form.
            seen.add(short)
            out.add(DefinedAbbreviation(short, longForm))
        }
        return out
    }

    private fun String.isShortForm(): Boolean {
        val length = TranslationText.count(this)
        if (length !in 2..10 || isEmpty()) {
            return false
        }

        // Only ASCII letters, digits and a few joining marks (as in "LS/RV") are allowed.
        for (character in this) {
            if (character !in SHORT_FORM_CHARACTERS) {
                return false
            }
        }
        if (!first().isLetter()) {
            return false
        }

        val letters = filter(Char::isLetter)
        val capitals = letters.count(Char::isUpperCase)
        // At least two capitals and capitals making up at least half the letters, e.g. "LoRA"
        // passes with 3 of 4 while "Dna" fails.
        if (capitals < 2 || capitals * 2 < letters.length) {
            return false
        }

        // A bare Roman numeral is not a short form.
        return any { it !in ROMAN_NUMERAL }
    }

    private fun longForm(short: String, candidate: String): String? {
        fun letterOrDigit(cp: Int): Boolean = Character.isLetter(cp) || isNumber(cp)

        val shortForm = short.lowercase().codePoints().toArray()
        val text = candidate.lowercase().codePoints().toArray()
        // Lowercasing must keep code-point positions aligned with the original.
        if (shortForm.size != short.codePointCount(0, short.length) ||
            text.size != candidate.codePointCount(0, candidate.length)
        ) {
            return null
        }

        // Each character of the short form is matched, from the end, to the nearest earlier
        // character of the candidate; the first one must start a word.
        var index = shortForm.size - 1
        var cursor = text.size - 1
        while (index >= 0) {
            val wanted = shortForm[index]
            if (!letterOrDigit(wanted)) {
                index--
                continue
            }
            // Characters are skipped until one equals the wanted one; for the first short-form
            // character the match must also not follow a letter or digit, so "ML" in "machine
            // learning" anchors at the "m" of "machine".
            while (cursor >= 0 &&
                (text[cursor] != wanted || (index == 0 && cursor > 0 && letterOrDigit(text[cursor - 1])))
            ) {
                cursor--
            }
            if (cursor < 0) {
                return null
            }
            // Consumed characters are not reused, so each short-form character takes a distinct,
            // strictly earlier candidate character.
            cursor--
            index--
        }

        var start = 0
        // If no character was matched before the loop ended, cursor + 1 is the index of the first
        // matched character; the scan backs up from there to the preceding space so the long form
        // starts at a whole word.
        for (k in maxOf(0, cursor + 1) - 1 downTo 0) {
            if (text[k] == ' '.code) {
                start = k + 1
                break
            }
        }
        val points = candidate.codePoints().toArray()
        val result = TranslationText.trimmedSpaces(String(points, start, points.size - start))

        // A long form is longer than the short form, does not contain it and has a lowercase letter.
        if (TranslationText.count(result) > TranslationText.count(short) &&
            !result.contains(short) &&
            result.any { it.isLetter() && it.isLowerCase() }
        ) {
            return result
        }
        return null
    }

    private fun isNumber(cp: Int): Boolean =
        when (Character.getType(cp).toByte()) {
            Character.DECIMAL_DIGIT_NUMBER,
            Character.LETTER_NUMBER,
            Character.OTHER_NUMBER,
            -> true
            else -> false
        }

    private val WORD = Regex("[A-Za-z0-9À-ɏ]+")

    fun words(text: String): List<String> =
        WORD.findAll(text).map { it.value }.toList()

    /** Words of the text that look like short forms. */
    fun acronyms(text: String): List<String> =
        words(text).filter { it[0].isUpperCase() && it.isShortForm() }
}
