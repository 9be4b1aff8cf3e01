package com.bradania.desktop.reading

import com.bradania.zotero.reading.ReadingItem
import java.text.Normalizer

/**
 * In-document search for the reading view: a pure, case-insensitive,
 * diacritic-insensitive scan that highlights every occurrence.
 */
object ReadingSearch {

    /**
     * Every occurrence of [query] across the searchable [items]. Paragraph-like
     * text and figure/table captions participate. A blank query yields no hits,
     * and a one-character query is a valid find like any other.
     */
    internal fun hits(items: List<ReadingItem>, query: String): List<ReadingSearchHit> {
        // The query is trimmed before folding, so padding cannot turn a real word into a miss.
        val needle = fold(query.trim())
        if (needle.isEmpty()) return emptyList()
        val out = mutableListOf<ReadingSearchHit>()
        items.forEachIndexed { index, item ->
            val (text, caption) = searchable(item) ?: return@forEachIndexed
            // Offsets index the folded text, which keeps the original length, so they mark the
            // same span in the displayed text.
            val haystack = fold(text)
            // `indexOf(needle, from)` over the folded haystack finds every
            // non-overlapping occurrence in one forward pass.
            var from = haystack.indexOf(needle)
            while (from >= 0) {
                out += ReadingSearchHit(index, from, from + needle.length, caption)
                // The search resumes after the whole match, so "aa" in "aaaa" gives two hits, not
                // three.
                from = haystack.indexOf(needle, from + needle.length)
            }
        }
        return out
    }

    /**
     * The text [item] contributes to search and whether it is a `caption`, or
     * `null` when it is not searchable at all. Ordinary text items search their
     * own [ReadingItem.text]; figures and tables search their caption, falling
     * back to their text.
     */
    fun searchable(item: ReadingItem): Pair<String, Boolean>? =
        if (item.type == "figure" || item.type == "table") {
            (item.captionText ?: item.text)?.let { it to true }
        } else if (ReadingText.isText(item)) {
            // ReadingText.isText is trusted to accept only items whose text is not null; otherwise
            // this line throws.
            item.text!! to false
        } else {
            null
        }

    /**
     * Case- and diacritic-fold one string, character by character, so the
     * result keeps the input's length and hit offsets map straight back onto
     * the original text.
     */
    fun fold(text: String): String {
        val out = CharArray(text.length)
        for (i in text.indices) {
            val c = text[i]
            out[i] = when {
                // The ASCII path avoids normalisation; a lowercase that is not one character long
                // cannot arise here.
                c < '\u0080' -> c.lowercaseChar()
                // Surrogate halves pass through unchanged, since decomposing half a pair cannot
                // work and would break the one-to-one mapping.
                c.isSurrogate() -> c
                else -> {
                    // Decompose and keep only the base character of a precomposed letter, and only
                    // when what follows it is combining marks (category M*): a Hangul syllable
                    // decomposes into letters (jamo) and stays itself.
                    val base = Normalizer.normalize(c.toString(), Normalizer.Form.NFD)
                    val marksOnly = base.drop(1).all { it.category.code.startsWith("M") }
                    (if (base.isNotEmpty() && !base[0].isSurrogate() && marksOnly) base[0] else c).lowercaseChar()
                }
            }
        }
        return String(out)
    }

    /**
     * The next index for a step `delta` from [index] over [count] hits,
     * wrapping in both directions. `0` when there are no hits.
     */
    fun step(index: Int, delta: Int, count: Int): Int =
        if (count <= 0) 0 else ((index + delta) % count + count) % count
}
