package com.bradania.desktop.workspace

import com.bradania.desktop.reader.NoteSource
import kotlin.Pair

/**
 * Finds the paper a [NoteSource] names among the papers [among] that
 * are showing, using the workspace's locator.
 */
suspend fun Workspace.locateSource(
    source: NoteSource,
    among: List<Pair<Workspace.Side, OpenPaper>>,
): PaperLocator.Found = locator.locate(source, among)
