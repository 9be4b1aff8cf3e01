package com.bradania.mendeley.family.latex

import com.bradania.family.Paper
import java.time.Instant

/**
 * Cite-key assignment: making keys unique within a set of papers and
 * clear of an outside catalogue.
 */
object LaTeXCiteKeys {

    /**
     * One catalog row's cite key, however it was derived. [source] tells
     * a library-declared key ([Paper.KeySource.LIBRARY]) apart from the
     * other sources.
     */
    class Keyed(
        val key: String,
        val source: Paper.KeySource,
        /** Date added; ordering only, never part of a key. */
        val added: Instant?,
        /** Row id, the tie-break when two dates are equal. */
        val id: String,
    )

    /**
     * Make a set of keys unique, keeping input order.
     *
     * Within a group of papers sharing a key, a [Paper.KeySource.LIBRARY]
     * claimant keeps the bare key and every other claimant is suffixed;
     * without one, the earliest added (then lowest id, then first
     * position; undated sorts last) keeps the bare key and the rest are
     * suffixed in that order. Suffixes skip any key already taken.
     */
    fun unique(papers: List<Keyed>): List<String> {
        val out = papers.map { it.key }.toMutableList()
        val taken = papers.map { it.key }.toHashSet()
        val byKey = papers.indices.groupBy { papers[it].key }
        /**
         * Groups are walked in sorted key order so suffixes taken by one group are claimed
         * deterministically before later groups check `taken`.
         */
        for (key in byKey.keys.sorted()) {
            val indices = byKey.getValue(key)
            if (indices.size < 2) continue
            val made = indices
                .filter { papers[it].source != Paper.KeySource.LIBRARY }
                .sortedWith(compareBy<Int>({ papers[it].added ?: Instant.MAX }, { papers[it].id }, { it }))
            // A group made only of library keys is left as is, duplicates included.
            if (made.isEmpty()) continue
            val libraryHasIt = made.size < indices.size
            // With a library claimant present, every non-library row is suffixed; otherwise the
            // earliest keeps the bare key.
            val suffixed = if (libraryHasIt) made else made.drop(1)
            var k = 0
            for (index in suffixed) {
                var s: String
                // The counter keeps running past taken names, e.g. if "smith2020a" exists, the
                // first suffix tried after it is "smith2020b".
                do s = key + letters(k++) while (s in taken)
                taken.add(s); out[index] = s
            }
        }
        return out
    }

    /** 0 -> a, 1 -> b, ..., 25 -> z, 26 -> aa, 27 -> ab, and so on
     *  (spreadsheet column naming) - an unbounded supply, so the
     *  loop cannot fail for a large collision group. */
    fun letters(n: Int): String {
        var x = n
        val sb = StringBuilder()
        // The minus one makes this bijective base 26: 26 gives digit 'a', then x = 0, giving "aa".
        do { sb.append('a' + x % 26); x = x / 26 - 1 } while (x >= 0)
        return sb.reverse().toString()
    }

    /**
     * Suffix a key clear of an OUTSIDE name [catalogue], unless it is a
     * declared key ([Paper.KeySource.LIBRARY]). A clear [key] is returned
     * as-is.
     */
    fun outside(key: String, source: Paper.KeySource, catalogue: Collection<String>): String {
        if (source == Paper.KeySource.LIBRARY || key !in catalogue) return key
        var k = 0
        var s: String
        // Only the catalogue is checked, so separate calls may return the same suffixed key.
        do s = key + letters(k++) while (s in catalogue)
        return s
    }
}
