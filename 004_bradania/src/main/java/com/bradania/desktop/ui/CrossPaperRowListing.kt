/*
 * Picks the cross-paper annotation rows to show. A blank query lists the rows under the given
 * scope, and any other query searches them. Either way, a file id counts as local when its PDF's
 * sidecar exists in the active account's files folder.
 */
package com.bradania.desktop.ui

import androidx.compose.runtime.MutableState
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.zotero.annotations.AnnotationSidecarStore
import com.bradania.zotero.library.AnnotationScope
import com.bradania.zotero.library.CrossPaperScope
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroAnnotationRow
import java.io.File

internal fun listCrossPaperRows(
    rows: List<ZoteroAnnotationRow>,
    scope: AnnotationScope,
    queryDelegate: MutableState<String>,
): List<ZoteroAnnotationRow> {
    val files = AccountStore.filesDir(DesktopPlatform.context, AccountStore.activeIdOrAnonymous)
    // Each call of hasLocal checks the disk again.
    val hasLocal: (String) -> Boolean = { isLocalFile(files, it) }
    return if (queryDelegate.value.isBlank()) {
        CrossPaperScope.listed(rows, hasLocal, scope)
    } else {
        CrossPaperScope.search(rows, queryDelegate.value, hasLocal, scope)
    }
}

/** Cached means its sidecar is on disk. */
private fun isLocalFile(files: File, fileId: String): Boolean =
    AnnotationSidecarStore.sidecarFor(File(files, "$fileId.pdf")).isFile
