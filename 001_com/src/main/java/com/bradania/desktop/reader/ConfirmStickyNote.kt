package com.bradania.desktop.reader

import kotlinx.coroutines.Job

/**
 * Once [made] has finished, opens the note of the first sticky note whose id is not in [before],
 * marking it as opening to write.
 */
internal suspend fun ReaderState.confirmStickyNote(made: Job, before: HashSet<String>) {
    // Waits for the creating job so the new sticky note is already in annotations before the
    // lookup.
    made.join()
    val sticky = annotations.highlights
        .filter { it.id !in before }
        .find { it.kind == "sticky_note" }
    // If no new sticky note appeared, nothing is opened.
    val id = sticky?.id ?: return
    stickiesOpeningToWrite = stickiesOpeningToWrite + id
    showNote(id)
}
