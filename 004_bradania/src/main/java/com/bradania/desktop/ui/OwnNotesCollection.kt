/*
 * Gathers own notes for the cross-paper view. Zotero rows without a known remote document are
 * dropped first, and the rest are narrowed by scope. The current notes, the scoped rows and the
 * files folder then go to DesktopOwnNotes.collect.
 */
package com.bradania.desktop.ui

import androidx.compose.runtime.MutableState
import com.bradania.desktop.ai.DesktopOwnNotes
import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.zotero.annotations.AnnotationSidecarStore
import com.bradania.zotero.library.AnnotationScope
import com.bradania.zotero.library.CrossPaperScope
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient
import java.io.File

/** Own notes for the Zotero rows whose documents are known, listed under the same scope as the
 *  highlights. */
internal fun collectOwnNotes(
    zotero: ZoteroAnnotations,
    scope: AnnotationScope,
    byFile: Map<String, ZoteroClient.RemoteDocument>,
    notesDelegate: MutableState<List<CrossPaperIndex.Note>>,
): DesktopOwnNotes {
    val files = AccountStore.filesDir(DesktopPlatform.context, AccountStore.activeIdOrAnonymous)
    val hasLocal: (String) -> Boolean = { isLocalFile(files, it) }
    // Filtering happens before scoping, so every row passed on has a key in byFile.
    val matching = zotero.rows.filter { row -> byFile.containsKey(row.fileId) }
    val rows = CrossPaperScope.listed(matching, hasLocal, scope)
    return DesktopOwnNotes.collect(notesDelegate.value, rows, scope, byFile, files)
}

/**
 * Matches the row listing's own check, so both views agree on which papers are local.
 */
private fun isLocalFile(files: File, fileId: String): Boolean =
    AnnotationSidecarStore.sidecarFor(File(files, "$fileId.pdf")).isFile
