/*
 * Judges a reader's highlight against one paper card field. Paper flattens the extracted sections
 * into body paragraphs, each tagged with its nearest canon, and paragraphOf finds the paragraph
 * that contains a quote's folded opening. check first looks for overlap with the passages the card
 * cites for the field, then compares the quote's section canon with usualCanons, and finally
 * points at a cited passage or at the usual sections. All matching uses fold and the first
 * KEY_LENGTH code points, so spacing, soft hyphens and case never change a match.
 */
package com.bradania.zotero.reading.guide

import com.bradania.zotero.ai.PaperCard
import com.bradania.mendeley.ai.PaperCardField
import com.bradania.mendeley.ai.PaperCardPassage
import com.bradania.mendeley.export.SectionExtractor
import java.util.Locale

/**
 * Whether a highlight answers a card field: in the paragraph the card cites, in a section where
 * the field is usually answered, or elsewhere. Text is compared folded ([fold]).
 */
object ReadingGuideCheck {

    /** The paper's body paragraphs in reading order, each with its page and section canon. */
    class Paper(sections: SectionExtractor.PaperSections, pageOf: (String) -> Int?) {
        class Paragraph(val text: String, val page: Int, val canon: SectionExtractor.Canon?)

        val paragraphs: List<Paragraph>

        init {
            val canonOf = HashMap<SectionExtractor.Section, SectionExtractor.Canon>()
            /**
             * A section listed under several canons keeps the first canon seen.
             */
            for ((canon, list) in sections.canon) for (section in list) canonOf.putIfAbsent(section, canon)
            val out = ArrayList<Paragraph>()
            fun walk(section: SectionExtractor.Section, canon: SectionExtractor.Canon?) {
                // A section with no canon of its own inherits its parent's, so subsections of a
                // methods section count as methods.
                val own = canonOf[section] ?: canon
                for (entry in section.entries) {
                    if (entry !is SectionExtractor.Entry.Paragraph || entry.text.isBlank()) continue
                    // The page comes from pageOf when it knows the text, and otherwise from the
                    // section's own page.
                    out += Paragraph(entry.text, pageOf(entry.text) ?: section.pageIndex, own)
                }
                for (child in section.children) walk(child, own)
            }
            /**
             * Front matter is walked before the body, which keeps the paragraphs in reading order.
             */
            for (section in sections.front + sections.sections) walk(section, null)
            paragraphs = out
        }

        /** The paragraph holding [quote], or null when none does. */
        fun paragraphOf(quote: String): Paragraph? {
            // Only the quote's first 32 folded code points are sought, so a quote that runs past a
            // paragraph's end still finds the paragraph it starts in. The first match in reading
            // order wins.
            val key = prefix(fold(quote), KEY_LENGTH)
            if (key.isEmpty()) return null
            return paragraphs.firstOrNull { fold(it.text).contains(key) }
        }
    }

    /** What a check found. */
    sealed interface Verdict {
        /** The highlight answers the field, at [level]. */
        data class Here(val level: ReadingGuide.CheckLevel) : Verdict

        /** The section is right, but the card cites [passage] for the field. */
        data class SectionRightCardElsewhere(val passage: PaperCardPassage) : Verdict

        /** The card cites [passage] for the field, in another section. */
        data class CardElsewhere(val passage: PaperCardPassage) : Verdict

        /** No card to compare with; the field is usually answered in [canons]. */
        data class UsuallyIn(val canons: List<SectionExtractor.Canon>) : Verdict

        /** The highlight could not be placed in the paper. */
        data object CannotTell : Verdict
    }

    /** Folded text is compared over this many code points. */
    private const val KEY_LENGTH = 32

    /** The sections a field is usually answered in, the likeliest first. */
    fun usualCanons(field: PaperCardField): List<SectionExtractor.Canon> = when (field) {
        PaperCardField.QUESTION -> listOf(SectionExtractor.Canon.INTRODUCTION, SectionExtractor.Canon.ABSTRACT)
        PaperCardField.METHOD -> listOf(SectionExtractor.Canon.METHODS)
        PaperCardField.DATA -> listOf(SectionExtractor.Canon.METHODS, SectionExtractor.Canon.RESULTS)
        PaperCardField.FINDINGS -> listOf(
            SectionExtractor.Canon.RESULTS, SectionExtractor.Canon.DISCUSSION, SectionExtractor.Canon.CONCLUSION,
        )
        PaperCardField.LIMITATIONS -> listOf(
            SectionExtractor.Canon.LIMITATIONS, SectionExtractor.Canon.DISCUSSION, SectionExtractor.Canon.CONCLUSION,
        )
    }

    /** Checks a highlight of [quote] against [field], with the [card] when there is one. */
    fun check(quote: String, field: PaperCardField, paper: Paper?, card: PaperCard?): Verdict {
        val key = prefix(fold(quote), KEY_LENGTH)
        // A quote that folds to nothing, such as one made only of spaces, cannot be placed.
        if (key.isEmpty()) return Verdict.CannotTell
        // Passage ids cited by the field's sentences are deduplicated before lookup, and ids the
        // card cannot resolve are dropped. With no card the list is empty.
        val cited = card?.sentences(field).orEmpty()
            .flatMap { it.passages }.distinct().mapNotNull { card?.passage(it) }
        // A highlight overlapping a cited passage is the answer itself.
        if (cited.any { passage -> overlaps(fold(passage.text), fold(quote)) }) {
            return Verdict.Here(ReadingGuide.CheckLevel.PARAGRAPH)
        }
        // canon is null both when the quote is not found and when its paragraph has no canon.
        val canon = paper?.paragraphOf(quote)?.canon
        val usual = usualCanons(field)
        if (canon != null && canon in usual) {
            val elsewhere = cited.firstOrNull()
            // When the section is right but the card cites other text, the first cited passage is
            // offered.
            return if (elsewhere != null) Verdict.SectionRightCardElsewhere(elsewhere)
            else Verdict.Here(ReadingGuide.CheckLevel.SECTION)
        }
        cited.firstOrNull()?.let { return Verdict.CardElsewhere(it) }
        // Example: a quote found in a paragraph with no canon, and no card, gives UsuallyIn; a
        // quote that is not found gives CannotTell.
        return if (canon != null || paper?.paragraphOf(quote) != null) Verdict.UsuallyIn(usual) else Verdict.CannotTell
    }

    /** Whether either folded text holds the other's opening. */
    private fun overlaps(a: String, b: String): Boolean {
        if (a.isEmpty() || b.isEmpty()) return false
        // Both directions are tried, so a short highlight inside a long passage matches, and so
        // does a long highlight that contains a short passage's opening.
        return a.contains(prefix(b, KEY_LENGTH)) || b.contains(prefix(a, KEY_LENGTH))
    }

    /** Lower-cased text with every space, line break and soft hyphen dropped. */
    fun fold(text: String): String {
        val out = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            val code = text.codePointAt(i)
            i += Character.charCount(code)
            // isWhitespace and isSpaceChar together cover both breaking and non-breaking spaces;
            // 0xAD is the soft hyphen.
            if (Character.isWhitespace(code) || Character.isSpaceChar(code) || code == 0xAD) continue
            out.appendCodePoint(code)
        }
        // Lowercasing with Locale.ROOT gives the same result in every device locale.
        return out.toString().lowercase(Locale.ROOT)
    }

    /** The first [count] code points of [text]. */
    fun prefix(text: String, count: Int): String {
        // Text of count code points or fewer is returned whole, and offsetByCodePoints keeps
        // surrogate pairs from being split.
        if (codePoints(text) <= count) return text
        return text.substring(0, text.offsetByCodePoints(0, count))
    }

    /** The number of code points in [text]. */
    fun codePoints(text: String): Int = text.codePointCount(0, text.length)
}
