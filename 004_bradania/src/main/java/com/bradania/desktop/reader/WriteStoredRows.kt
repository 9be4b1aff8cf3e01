package com.bradania.desktop.reader

import com.bradania.desktop.export.NotesFolder
import com.bradania.zotero.annotations.StoredHighlight
import java.nio.file.Path
import kotlinx.coroutines.delay

/**
 * Writes the stored rows to the paper's markdown note after a short delay. Does nothing when there is no notes folder.
 */
internal suspend fun writeStoredRows(session: PaperSession, pair: Pair<Path?, List<StoredHighlight>>) {
    val (folder, rows) = pair
    if (folder == null) return
    // Only the folder is checked for null; the rows passed in are written whatever their count,
    // including an empty list.
    delay(2_000)
    NotesFolder.write(session.paper, rows)
}
