package com.bradania.desktop.workspace

import com.bradania.desktop.reader.NoteSource

/** Asks the workspace's locator where the source is among the showing papers. */
internal fun Workspace.locateSource(
    source: NoteSource,
    showing: List<Pair<Workspace.Side, OpenPaper>>,
): PaperLocator.Found? = locator.locate(source, showing)
