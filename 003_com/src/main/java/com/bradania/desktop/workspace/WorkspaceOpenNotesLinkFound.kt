package com.bradania.desktop.workspace

import com.bradania.desktop.reader.NoteSource

/** Finds where [source] points among the papers in [showing]. */
internal fun Workspace.findNotesLink(
    source: NoteSource,
    showing: List<Pair<Workspace.Side, OpenPaper>>,
): PaperLocator.Found = locator.locate(source, showing)
