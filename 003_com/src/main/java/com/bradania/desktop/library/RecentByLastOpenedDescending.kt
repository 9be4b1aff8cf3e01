/*
 * Sorts remote documents newest-opened first, looking up each document's last-opened time by its
 * id in the state map.
 */
package com.bradania.desktop.library

import com.bradania.mendeley.mendeley.MendeleyClient
import kotlin.comparisons.compareValues

/** Orders documents by [RowState.lastOpenedAt], most recent first; never-opened documents count as 0. */
class RecentByLastOpenedDescending(
    private val states: Map<String, RowState>,
) : Comparator<MendeleyClient.RemoteDocument> {
    override fun compare(a: MendeleyClient.RemoteDocument, b: MendeleyClient.RemoteDocument): Int {
        val tb = (states[b.id] ?: RowState.NONE).lastOpenedAt ?: 0L
        val ta = (states[a.id] ?: RowState.NONE).lastOpenedAt ?: 0L
        // The arguments are swapped to get descending order: if a was opened at 500 and b at 200,
        // compareValues(200, 500) is negative, so a sorts first.
        return compareValues(tb, ta)
    }
}
