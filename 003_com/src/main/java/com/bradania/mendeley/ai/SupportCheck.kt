/*
 * Decides whether a sentence is backed by a set of source texts. Both sides are split into terms:
 * letter words of four or more code points that are not stop words, plus overlapping bigrams of
 * wide letters. Each sentence term counts as found if it appears in the sources directly, through
 * a suffix variant or through a shared six-code-point stem. Every number in the sentence must also
 * appear in the sources. `verdict` does the work and `supports` only returns its flag.
 */
package com.bradania.mendeley.ai

import java.text.Normalizer
import java.util.Locale

object SupportCheck {

    /**
     * Needed share of found claim terms, used only when the claim has at least MINIMUM_TERMS
     * terms.
     */
    const val MINIMUM_COVERAGE = 0.6

    const val MINIMUM_TERMS = 3

    data class Verdict(
        val coverage: Double,
        val missingNumbers: List<String>,
        val isSupported: Boolean,
    )

    fun verdict(sentence: String, sources: List<String>): Verdict {
        val corpus = sources.joinToString("\n")
        val corpusTerms = terms(corpus).toHashSet()
        /**
         * Only terms of seven or more code points have a stem; shorter ones give null and are
         * dropped.
         */
        val corpusStems = corpusTerms.mapNotNullTo(HashSet()) { stem(it) }

        val claimTerms = terms(sentence)
        /**
         * claimTerms is a list, so a repeated term counts once per occurrence. For example,
         * "inhibition" is found through "inhibitors" because both stem to "inhibi".
         */
        val supported = claimTerms.count { term ->
            term in corpusTerms ||
                variants(term).any { it in corpusTerms } ||
                stem(term)?.let { it in corpusStems } == true
        }
        /**
         * For example, three of five terms found gives 0.6, which exactly meets MINIMUM_COVERAGE.
         */
        val coverage = if (claimTerms.isEmpty()) 0.0 else supported.toDouble() / claimTerms.size

        val haystack = digitsOnly(corpus)
        /**
         * The corpus digits are space-delimited, so " 28 " cannot match inside " 2847 ".
         * Separators are removed on both sides, so "2,847" matches "2,847 researchers".
         */
        val missing = numbers(sentence).filter { " $it " !in haystack }

        // Below the minimum term count, every term must be found.
        val coverageOK = if (claimTerms.size >= MINIMUM_TERMS) {
            coverage >= MINIMUM_COVERAGE
        } else {
            // A sentence with no terms is never supported.
            claimTerms.isNotEmpty() && coverage == 1.0
        }

        return Verdict(
            coverage = coverage,
            missingNumbers = missing,
            isSupported = coverageOK && missing.isEmpty(),
        )
    }

    fun supports(sentence: String, sources: List<String>): Boolean =
        verdict(sentence, sources).isSupported

    fun terms(text: String): List<String> {
        val result = mutableListOf<String>()
        val word = StringBuilder()
        var wordLength = 0
        // Holds the last wide letter, or -1 after any other character, so bigrams never span a
        // break.
        var previousCJK = -1

        fun endWord() {
            // wordLength counts code points, so words shorter than four are discarded.
            if (wordLength >= 4) {
                val term = word.toString()
                if (term !in STOP_WORDS) result.add(term)
            }
            word.setLength(0)
            wordLength = 0
        }

        val normalized = Normalizer.normalize(text, Normalizer.Form.NFC).lowercase(Locale.ROOT)
        var index = 0
        while (index < normalized.length) {
            val cp = normalized.codePointAt(index)
            index += Character.charCount(cp)
            when {
                // Wide letters form overlapping bigrams instead of words.
                Character.isLetter(cp) && PromptBudget.isWide(cp) -> {
                    endWord()
                    if (previousCJK >= 0) {
                        // Three wide letters A, B and C give the bigrams AB and BC. A lone wide
                        // letter adds nothing.
                        result.add(String(intArrayOf(previousCJK, cp), 0, 2))
                    }
                    previousCJK = cp
                }
                Character.isLetter(cp) -> {
                    previousCJK = -1
                    word.appendCodePoint(cp)
                    wordLength++
                }
                else -> {
                    previousCJK = -1
                    endWord()
                }
            }
        }
        endWord()
        return result
    }

    /**
     * Plural forms of the term, plus the term with a common suffix removed
     * when at least three code points remain.
     */
    fun variants(term: String): List<String> {
        val result = mutableListOf(term + "s", term + "es")
        for (suffix in listOf("s", "es", "ed", "ing", "d")) {
            // For example, "cells" adds "cell". "bed" keeps only its plurals, because removing
            // "ed" would leave one code point.
            if (term.endsWith(suffix) && term.codePointCount(0, term.length) - suffix.length >= 3) {
                result.add(term.dropLast(suffix.length))
            }
        }
        return result
    }

    /** The first six code points of a term of seven or more, otherwise null. */
    fun stem(term: String): String? =
        if (term.codePointCount(0, term.length) >= 7) {
            // Cutting by code point offset keeps surrogate pairs whole.
            term.substring(0, term.offsetByCodePoints(0, 6))
        } else {
            null
        }

    /** The numbers in the text, with separators removed. */
    fun numbers(text: String): List<String> =
        NUMBER.findAll(text).map { it.value.filter { ch -> ch.isNumber() } }.toList()

    private fun digitsOnly(text: String): String {
        // The leading space lets the first number match the " n " pattern.
        val result = StringBuilder(" ")
        var previousWasDigit = false
        for (ch in text) {
            when {
                ch.isNumber() -> {
                    result.append(ch)
                    previousWasDigit = true
                }
                // Thousands separators join digits: "2,847 researchers" is 2847.
                previousWasDigit && (ch == ',' || ch == '.') -> Unit
                else -> {
                    if (previousWasDigit) result.append(' ')
                    previousWasDigit = false
                }
            }
        }
        // Closes a number that ends the text, so it still has a trailing delimiter.
        result.append(' ')
        return result.toString()
    }

    private fun Char.isNumber(): Boolean =
        when (Character.getType(this)) {
            Character.DECIMAL_DIGIT_NUMBER.toInt(),
            Character.LETTER_NUMBER.toInt(),
            Character.OTHER_NUMBER.toInt() -> true
            else -> false
        }

    /**
     * Requires a digit at both ends, so a trailing comma or full stop is never part of a match.
     */
    private val NUMBER = Regex("""\p{Nd}[\p{Nd},.]*\p{Nd}|\p{Nd}""")

    private val STOP_WORDS = setOf(
        "this", "that", "with", "from", "which", "have", "been", "were", "their",
        "they", "them", "into", "than", "more", "most", "also", "only", "such",
        "these", "those", "about", "over", "under", "using", "used", "uses",
        "between", "within", "while", "where", "when", "what", "does", "among",
        "other", "both", "each", "many", "much", "some", "will", "would", "could",
        "should", "might", "very", "there", "here", "then", "study", "paper",
        "authors", "author", "article", "work", "research", "results", "findings",
        "show", "shows",
    )
}
