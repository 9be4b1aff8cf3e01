package com.bradania.zotero.ink

/**
 * Hands the finished [stroke] to the sheet to be committed.
 */
internal class CommitStroke(private val sheet: NoteInkSheet, private val stroke: StoredStroke) {
    suspend operator fun invoke() {
        // Only hands the stroke over; what committing does is left to the sheet.
        sheet.commit(stroke)
    }
}
