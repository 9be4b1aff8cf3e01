package com.bradania.desktop.reader

import com.bradania.desktop.export.NotesFolder
import com.bradania.mendeley.annotations.StoredHighlight
import java.nio.file.Path
import kotlinx.coroutines.delay

/**
 * Writes the given rows into the notes folder after a short delay. Nothing is written when
 * there is no folder.
 */
private fun PaperSession.startRowsWriter() =
  StartRowsWriter(this)

/**
 * Runs as a suspend callback taking a folder and the rows to write; a null folder means nothing is
 * written.
 */
private class StartRowsWriter(private val session: PaperSession) : suspend ((Pair<Path?, List<StoredHighlight>>) -> Unit) {
  override suspend operator fun invoke(result: Pair<Path?, List<StoredHighlight>>) {
    val (folder, rows) = result
    if (folder == null) return
    // Waits two seconds before writing, so the write lands after the surrounding work has settled.
    delay(2000)
    NotesFolder
      .write(session.paper, rows)
  }
}
