package com.bradania.zotero.course

import com.bradania.mendeley.ai.PaperCardBuilder
import com.bradania.mendeley.ai.PaperCardField
import java.text.Normalizer
import java.util.Locale

/**
 * Decides whether a lesson's card quote appears in extracted page text.
 * Both sides are compared after [fold], so case, punctuation, separators and
 * compatibility forms do not matter.
 */
object CourseLessonCheck {

    /** Fold text so a card quote and page text compare equal: NFKC first
     *  (ligatures, full-width and presentation forms), then lowercase and keep
     *  only letters and digits. */
    fun fold(text: String): String {
        // NFKC runs before lowercasing so that compatibility forms such as the "ﬁ" ligature become
        // "fi" and then match plain text.
        val nfkc = Normalizer.normalize(text, Normalizer.Form.NFKC).lowercase()
        // Spaces and punctuation are dropped, so "Cold-brew, coffee" folds to "coldbrewcoffee".
        return buildString { for (c in nfkc) if (c.isLetterOrDigit()) append(c) }
    }

    /**
     * How many leading folded characters of a quote are matched.
     */
    const val KEY_LENGTH = 48

    /** The paragraph among [paragraphs] that contains the start of the quote of
     *  [lesson]'s card item for [field].
     *
     *  null when there is no card item or quote for [field], the folded quote is
     *  empty, or no paragraph contains it.
     */
    fun quotedParagraph(
        lesson: CourseLesson,
        field: PaperCardField,
        paragraphs: List<PaperCardBuilder.Paragraph>,
    ): PaperCardBuilder.Paragraph? {
        val quote = lesson.card[field]?.quote ?: return null
        // Only the first 48 folded characters are matched, so a quote that runs across paragraphs
        // can still be found by its start.
        val prefix = fold(quote).take(KEY_LENGTH)
        if (prefix.isEmpty()) return null
        // The first matching paragraph wins when several contain the prefix.
        return paragraphs.firstOrNull { fold(it.text).contains(prefix) }
    }

    sealed class Verdict {
        /** The text matches the card item's quote. */
        object Here : Verdict()
        /** The lesson has no card item for the field. */
        object CannotTell : Verdict()
        /** The text does NOT match → the quote is on page [page]. */
        data class LessonElsewhere(val page: Int) : Verdict()
    }

    /** Whether [text] matches [lesson]'s card item for [field], compared after
     *  [fold]ing; a match in either direction of containment counts. Empty
     *  folded text never matches. */
    fun verdict(text: String, field: PaperCardField, lesson: CourseLesson): Verdict {
        // A missing card item is the only case that gives CannotTell.
        val item = lesson.card[field] ?: return Verdict.CannotTell
        val highlight = fold(text)
        // Text with no letters or digits is sent to the quote's page rather than counted as a
        // match.
        if (highlight.isEmpty()) return Verdict.LessonElsewhere(item.page)
        val quote = fold(item.quote)
        // Containment either way lets a highlight that is part of the quote, or one that covers
        // it, match.
        return if (quote.contains(highlight) || highlight.contains(quote)) Verdict.Here
        else Verdict.LessonElsewhere(item.page)
    }
}
