/*
 * Gathers the downloaded papers, narrows them with DesktopPaperCardAuto.candidates and lets
 * PaperCardAuto.next choose one. next is given the start time, the list of tried file ids and a
 * per-candidate card check against the sidecar and the local store. It returns null when no paper
 * qualifies.
 */
package com.bradania.desktop.ai

import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.ai.PaperCardAuto
import com.bradania.zotero.ai.PaperCardLocalStore

// Picks the next card candidate among the downloaded papers.
internal suspend fun nextCandidate(
  since: Long,
  local: PaperCardLocalStore,
): PaperCardAuto.Candidate<OpenPaper>? {
  // Downloaded papers are read again on every call, so a paper fetched since the last pick is
  // considered.
  val papers =
      CrossPaperIndex(DesktopPlatform.context)
          .downloadedPapers()
          .map { it.openPaper }
  // hasCard is passed as a lambda, so the file and store checks run only for the candidates that
  // next actually examines.
  return PaperCardAuto.next(
      candidates = DesktopPaperCardAuto.candidates(papers),
      sinceMillis = since,
      tried = DesktopPaperCardAuto.auto.tried(),
      hasCard = { cand ->
        DesktopPaperCardAuto.hasCard(cand.paper, local)
      })
}
