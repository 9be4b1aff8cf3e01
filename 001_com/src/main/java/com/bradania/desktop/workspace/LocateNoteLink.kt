package com.bradania.desktop.workspace

import com.bradania.desktop.reader.NoteSource
import kotlin.Pair

/** Finds the paper a note link's [source] points at among the papers [among] that are showing. */
suspend fun Workspace.locateNoteLink(
    source: NoteSource,
    among: List<Pair<Workspace.Side, OpenPaper>>,
): PaperLocator.Found = locator.locate(source, among)
