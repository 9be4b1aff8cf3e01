/*
 * Holds the app-wide check-trail entries and an unlocked flag as Compose state. `publish` swaps in
 * newly read entries, and `marks` returns nothing until the flag is set, entries exist and the
 * reference parses.
 */
package com.bradania.mendeley.family.check

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.family.PaperRef
import com.bradania.zotero.ui.singletonStateOf

object CheckTrailState {

    var entries: List<CheckTrailMarks.Entry> by singletonStateOf(emptyList())
        private set

    var unlocked: Boolean by singletonStateOf(false)

    fun publish(read: List<CheckTrailMarks.Entry>) {
        // Skips the write when the new list equals the current one by content.
        if (read != entries) entries = read
    }

    fun marks(
        edition: String,
        library: String,
        id: String,
        doi: String?,
    ): List<CheckTrailMark> {
        if (!unlocked) return emptyList()
        val read = entries.takeIf { it.isNotEmpty() } ?: return emptyList()
        val ref = PaperRef.of(edition, library, id) ?: return emptyList()
        return CheckTrailMarks.marks(ref, doi, read)
    }

    internal fun reset() {
        entries = emptyList()
        unlocked = false
    }
}
