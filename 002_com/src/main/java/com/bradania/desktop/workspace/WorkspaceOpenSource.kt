package com.bradania.desktop.workspace

import com.bradania.zotero.observability.Analytics
import com.bradania.desktop.reader.NoteSource
import com.bradania.zotero.reader.ReaderTarget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class WorkspaceOpenSource(
  private val via: Analytics.OpenVia,
  private val workspace: Workspace,
  private val target: ReaderTarget,
  private val noteSide: Workspace.Side?,
  private val source: NoteSource,
  private val showing: List<Pair<Workspace.Side, OpenPaper>>,
) {

  suspend fun run() {
    val found = withContext(Dispatchers.IO) { WorkspaceSourceFound(workspace, source, showing).locate() }
    // Record whether a theme's source was found.
    if (via == Analytics.OpenVia.THEME_SOURCE) Analytics.themeSourceOpened(sourceFound = found != PaperLocator.Found.Missing)
    when (found) {
      // Reference already open — scroll there, no refetch.
      is PaperLocator.Found.Showing ->
        workspace.place(
          found.side,
          found.paper.at(target).copy(openSerial = Workspace.serials.incrementAndGet()),
          via,
        )
      // On disk but not open: beside the note if there is one, otherwise plain.
      is PaperLocator.Found.OnDisk ->
        if (noteSide != null) workspace.openBesideNote(found.paper.at(target), noteSide, via)
        else workspace.openCached(found.paper.at(target), via)
      // In the library but not yet downloaded.
      is PaperLocator.Found.InLibrary ->
        workspace.open(found.doc, found.groupId, beside = false, target = target, via = via, side = noteSide?.let { workspace.other(it) })
      // From a note the problem is shown beside it; otherwise a general notice is raised.
      PaperLocator.Found.Missing ->
        if (noteSide != null) workspace.sourceProblem = Workspace.SourceProblem.NOT_IN_LIBRARY
        else workspace.notice = Workspace.Notice.SOURCE_MISSING
    }
  }
}
