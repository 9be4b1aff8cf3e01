package com.bradania.desktop.reader

import kotlinx.coroutines.Job

/** Once [made] finishes, opens the newly created sticky note for writing. */
internal suspend fun ReaderState.confirmStickyNote(
  made: Job,
  before: HashSet<String>,
) {
  // Waits for creation to finish; otherwise the new sticky note may not be in highlights yet.
  made.join()
  annotations.highlights
    .firstOrNull { it.id !in before && it.kind == "sticky_note" }
    ?.let { highlight ->
      highlight.id?.let { id ->
        stickiesOpeningToWrite = stickiesOpeningToWrite + id
        // The id is marked as opening to write before the note is shown.
        showNote(id)
      }
    }
}
