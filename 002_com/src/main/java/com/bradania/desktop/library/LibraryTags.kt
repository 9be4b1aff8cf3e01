/*
 * Tag helpers for the library list: a tag filter, per-document tag counts, a ranking of those
 * counts for display and a fixed colour slot for each tag. In the usual flow, the map from
 * frequencies is passed to ranked to pick the tags shown, matches filters documents by the chosen
 * tags, and colorIndex colours each tag's dot. The functions keep no state between calls and can
 * run in any order; ranked builds a fresh collator on each call.
 */
package com.bradania.desktop.library

import com.bradania.zotero.zotero.ZoteroClient
import java.text.Collator
import java.util.Locale
import kotlin.math.abs

object LibraryTags {
    /** Default number of tags [ranked] returns. */
    const val SHOWN: Int = 40

    /** The size of the colour ring a tag is hashed into. */
    const val COLORS: Int = 10

    /**
     * Whether [doc] carries at least one of the tags in [selected]. No selection matches all.
     */
    fun matches(doc: ZoteroClient.RemoteDocument, selected: Set<String>): Boolean {
        // An empty selection means no tag filter is active.
        if (selected.isEmpty()) return true
        // Any-of rule: a document tagged {x, y} matches a selection {y, z}. A document with no
        // tags never matches a non-empty selection.
        return doc.tags.any { it in selected }
    }

    /**
     * How many of [documents] carry each distinct tag. A tag absent from the result carries none.
     *
     * Counted per document, so a doc wearing the same tag twice cannot inflate it.
     */
    fun frequencies(documents: List<ZoteroClient.RemoteDocument>): Map<String, Int> {
        // A HashMap keeps no order, so a caller that needs the tags in order goes through ranked.
        val counts = HashMap<String, Int>()
        // Example: documents tagged [ml, ml, nlp] and [ml] give ml = 2 and nlp = 1.
        for (doc in documents) {
            // toSet drops a tag repeated within one document before counting.
            for (tag in doc.tags.toSet()) counts.merge(tag, 1, Int::plus)
        }
        // An empty document list, or documents that carry no tags, gives an empty map.
        return counts
    }

    /**
     * The most-used labels first, ties broken alphabetically, at most [limit] of them.
     */
    fun ranked(frequencies: Map<String, Int>, locale: Locale, limit: Int = SHOWN): List<TagCount> {
        // Ties are ordered by the given locale's collation rather than by code point order,
        // with a plain key comparison as the final tie-breaker.
        val collator = Collator.getInstance(locale).apply { strength = Collator.SECONDARY }
        // take with a limit above the entry count simply returns every entry.
        return frequencies.entries
            .sortedWith(
                compareByDescending<Map.Entry<String, Int>> { it.value }
                    .thenComparator { a, b -> collator.compare(a.key, b.key) }
                    .thenBy { it.key },
            )
            .take(limit)
            .map { TagCount(it.key, it.value) }
    }

    /**
     * The ring slot a tag's dot is drawn from, computed off the tag's UTF-8 bytes so the same tag
     * always gets the same colour. Different tags may share a slot.
     */
    fun colorIndex(tag: String): Int {
        var hash = 0L
        for (b in tag.toByteArray(Charsets.UTF_8)) {
            // Masking with 0xff reads each byte as 0..255, so non-ASCII tags never add negative
            // values. The Long is allowed to overflow on long tags, which still gives the same
            // result for the same bytes.
            hash = hash * 31 + (b.toInt() and 0xff)
        }
        // abs(Long.MIN_VALUE) would stay negative.
        if (hash == Long.MIN_VALUE) return 0
        // Worked example: tag "a" is the single byte 97, so the hash is 97 and the slot is 97 % 10
        // = 7. A hash wrapped negative by overflow is folded back with abs before the modulo,
        // keeping the result in 0..COLORS-1.
        return (abs(hash) % COLORS).toInt()
    }
}
