/*
 * Asks the workspace locator where a note's source is among the showing papers;
 * WorkspaceOpenSource runs this on IO.
 */
package com.bradania.desktop.workspace

import com.bradania.desktop.reader.NoteSource

internal class WorkspaceSourceFound(
  private val workspace: Workspace,
  private val source: NoteSource,
  private val showing: List<Pair<Workspace.Side, OpenPaper>>,
) {

  fun locate(): PaperLocator.Found = workspace.locator.locate(source, showing)
}
