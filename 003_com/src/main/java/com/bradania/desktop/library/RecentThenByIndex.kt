package com.bradania.desktop.library

import com.bradania.mendeley.mendeley.MendeleyClient
import kotlin.comparisons.compareValues

/** Breaks ties of [delegate] by position in [indices]; documents without a position go last. */
class RecentThenByIndex(
    private val delegate: Comparator<MendeleyClient.RemoteDocument>,
    private val indices: Map<String, Int>,
) : Comparator<MendeleyClient.RemoteDocument> {
    override fun compare(a: MendeleyClient.RemoteDocument, b: MendeleyClient.RemoteDocument): Int {
        val c = delegate.compare(a, b)
        if (c != 0) return c
        // Missing ids become Int.MAX_VALUE, so they sort after every indexed document and tie with
        // each other.
        val ia = indices[a.id] ?: Int.MAX_VALUE
        val ib = indices[b.id] ?: Int.MAX_VALUE
        // compareValues rather than subtraction, since ia - ib overflows when one side is
        // Int.MAX_VALUE and the other negative.
        return compareValues(ia, ib)
    }
}
