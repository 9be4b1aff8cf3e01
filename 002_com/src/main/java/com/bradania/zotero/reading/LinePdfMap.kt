/*
 * Converts unit offsets within a line into PDF indices using two offset lists: inserted units,
 * which have no index of their own, and omitted positions, where indices were skipped. records
 * derives both lists from per-unit indices. startIndex and endIndex subtract the inserted units
 * and add the omissions before an offset. range and ranges build index spans on top of them. cut
 * rebases the lists for a part of a line; it drops omissions exactly at the cut, since startIndex
 * at the cut already counts them. shifted moves every record right by the given number of units.
 */
package com.bradania.zotero.reading

import kotlin.ranges.IntRange

/**
 * Maps offsets in a line to PDF indices, given the offsets of units that
 * have no PDF index of their own (inserted) and the offsets at which PDF
 * indices were skipped (omitted).
 */
object LinePdfMap {
    /** The PDF index of one offset against the PDF index of the line start. */
    fun startIndex(
        pdfStart: Int,
        offset: Int,
        inserted: List<Int>,
        omitted: List<Int>,
    ): Int = pdfStart + offset - inserted.count { it < offset } + omitted.count { it <= offset }

    /** The PDF index just past one offset — what an exclusive bound needs. */
    fun endIndex(
        pdfStart: Int,
        offset: Int,
        inserted: List<Int>,
        omitted: List<Int>,
    ): Int = pdfStart + offset - inserted.count { it < offset } + omitted.count { it < offset }

    /** The PDF records of a span starting at [from], ending before [to]. */
    fun range(
        pdfStart: Int,
        from: Int,
        to: Int,
        inserted: List<Int>,
        omitted: List<Int>,
    ): IntRange = startIndex(pdfStart, from, inserted, omitted) until
        /**
         * The end comes from endIndex, which counts only omissions before [to], so an omission at
         * [to] stays outside the range. With pdfStart 0, no inserts and omitted [2], the span from
         * 0 to 2 gives 0 until 2, while startIndex at 2 is 3.
         */
        endIndex(pdfStart, to, inserted, omitted)

    /**
     * The PDF records of a span, split at each omitted position strictly
     * inside it so that no range covers the skipped indices.
     */
    fun ranges(
        pdfStart: Int,
        from: Int,
        to: Int,
        inserted: List<Int>,
        omitted: List<Int>,
    ): List<IntRange> {
        val whole = range(pdfStart, from, to, inserted, omitted)
        // An empty span yields no ranges at all, even if omissions fall inside it.
        if (whole.isEmpty()) return emptyList()
        val out = mutableListOf<IntRange>()
        var next = whole.first
        // Each position once, even when several indices were omitted there.
        for (at in omitted.filter { it > from && it < to }.distinct()) {
            // own is the index of the unit at [at], already past the skipped indices. Subtracting
            // the omissions at [at] gives the first skipped index. With omitted [2], from 0 and to
            // 4, own is 3 and gap is 2, so 0 until 2 is added and the next piece starts at 3.
            val own = startIndex(pdfStart, at, inserted, omitted)
            val gap = own - omitted.count { it == at }
            // No piece is added when nothing lies between the previous resume point and this gap.
            if (gap > next) out.add(next until gap)
            next = own
        }
        // Adds the tail from the last resume point, 3..4 in the example above.
        if (whole.last >= next) out.add(next..whole.last)
        return out
    }

    /** One past a span's last offset, from its end as the offset. */
    fun spanEnd(pdfStart: Int, length: Int, inserted: List<Int>, omitted: List<Int>): Int =
        pdfStart + length - inserted.count { it < length } + omitted.size

    /**
     * Both lists from per-unit PDF indices: a unit repeating the previous
     * index is inserted, and a gap in the numbering records one omitted
     * entry per skipped index. Returns null when the indices decrease.
     */
    fun records(
        pdfIndex: IntArray,
        lastIndex: Int = pdfIndex.lastOrNull() ?: -1,
    ): Pair<List<Int>, List<Int>>? {
        // Empty input yields no records, and lastIndex is ignored.
        if (pdfIndex.isEmpty()) return emptyList<Int>() to emptyList()
        val inserted = ArrayList<Int>()
        val omitted = ArrayList<Int>()
        // Unit 0 only sets the baseline, so recorded offsets start at 1.
        for (u in 1 until pdfIndex.size) {
            val step = pdfIndex[u] - pdfIndex[u - 1]
            if (step < 0) return null
            // For [5, 5, 8], unit 1 repeats the index, so it is inserted; unit 2 steps by 3, so it
            // records omitted [2, 2].
            if (step == 0) inserted.add(u) else repeat(step - 1) { omitted.add(u) }
        }
        // Indices past the last unit up to lastIndex are omitted at the end.
        repeat(maxOf(0, lastIndex - pdfIndex.last())) { omitted.add(pdfIndex.size) }
        // Trailing omissions sit at offset pdfIndex.size. spanEnd counts them through
        // omitted.size, but endIndex at that offset does not: for [5, 5, 7] with lastIndex 9,
        // spanEnd(5, 3, …) is 10, while endIndex is 8.
        return inserted to omitted
    }

    /**
     * Records of the part starting at [cut], with offsets relative to it.
     */
    fun cut(
        cut: Int,
        inserted: List<Int>,
        omitted: List<Int>,
    ): Pair<List<Int>, List<Int>> =
        inserted.filter { it >= cut }.map { it - cut } to
            omitted.filter { it > cut }.map { it - cut }

    /**
     * Records with every offset moved right by [by] units.
     */
    fun shifted(
        by: Int,
        inserted: List<Int>,
        omitted: List<Int>,
    ): Pair<List<Int>, List<Int>> = inserted.map { it + by } to omitted.map { it + by }
}
