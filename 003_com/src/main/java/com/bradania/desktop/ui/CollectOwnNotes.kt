/*
 * Gathers the user's own notes for the cross-paper view. It finds which downloaded papers have a
 * local sidecar file and narrows the Mendeley rows to documents present in byId and within the
 * scope. It then passes these, with the active account's files directory, to
 * DesktopOwnNotes.collect.
 */
package com.bradania.desktop.ui

import androidx.compose.runtime.MutableState
import com.bradania.desktop.ai.DesktopOwnNotes
import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.mendeley.annotations.AnnotationSidecarStore
import com.bradania.mendeley.library.AnnotationScope
import com.bradania.mendeley.library.CrossPaperScope
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyClient

/** The user's own library highlights/notes narrowed by the Cross-section scope. */
internal suspend fun collectOwnNotes(
    index: CrossPaperIndex,
    mendeley: MendeleyAnnotations,
    scope: AnnotationScope,
    byId: Map<String, MendeleyClient.RemoteDocument>,
    groupId: String,
    notes: MutableState<List<CrossPaperIndex.Note>>,
): DesktopOwnNotes {
    val downloaded = index.downloadedPapers().map { it.openPaper }
    // A paper counts as local only if its sidecar exists as a regular file; the HashSet keeps each
    // per-row membership test cheap.
    val local = downloaded.filter { AnnotationSidecarStore.sidecarFor(it.file).isFile }.mapTo(HashSet()) { it.documentId }
    // Rows whose document is absent from byId are dropped before scoping.
    val rows = CrossPaperScope.listed(
        mendeley.rows.filter { it.documentId in byId },
        { it in local },
        scope,
    )
    val files = AccountStore.filesDir(DesktopPlatform.context, AccountStore.activeIdOrAnonymous)
    return DesktopOwnNotes.collect(notes.value, rows, scope, byId, downloaded, groupId, files)
}
