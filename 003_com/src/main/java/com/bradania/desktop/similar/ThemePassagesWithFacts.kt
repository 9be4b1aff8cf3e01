package com.bradania.desktop.similar

import com.bradania.desktop.cite.CitedRows
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.library.LibraryCatalogStore
import com.bradania.mendeley.mendeley.AccountStore

/**
 * Fills in a paper's metadata from the active account's library catalog.
 * Local papers and papers that already carry metadata come back as they are;
 * with no active account, no matching document or a failed lookup the paper
 * is returned unchanged rather than aborting the pick.
 */
internal suspend fun withFacts(paper: OpenPaper): OpenPaper {
    // A blank group id means the catalog is loaded for the empty key.
    if (paper.metadata != null || paper.isLocal) return paper
    val userId = AccountStore.activeId ?: return paper
    // Any failure while loading or searching the catalog is swallowed, so one bad lookup returns
    // the paper unchanged.
    val doc = runCatching {
        LibraryCatalogStore(DesktopPlatform.context, userId)
            .load(paper.groupId ?: "")?.documents?.firstOrNull { it.id == paper.documentId }
    }.getOrNull() ?: return paper
    return paper.copy(metadata = CitedRows.paper(doc, paper.groupId).metadata)
}
