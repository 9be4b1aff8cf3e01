/*
 * Works out which downloaded papers have a sidecar file, then lists or searches the rows depending
 * on whether the query is blank.
 */
package com.bradania.desktop.ui

import androidx.compose.runtime.MutableState
import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.mendeley.annotations.AnnotationSidecarStore
import com.bradania.mendeley.library.AnnotationScope
import com.bradania.mendeley.library.CrossPaperScope
import com.bradania.mendeley.mendeley.MendeleyAnnotationRow

/** Lists or searches the Mendeley rows within the scope, knowing which papers have a local sidecar. */
internal suspend fun filterCrossPaperRows(
    index: CrossPaperIndex,
    rows: List<MendeleyAnnotationRow>,
    scope: AnnotationScope,
    query: MutableState<String>,
): List<MendeleyAnnotationRow> {
    val local = index.downloadedPapers()
        .filter { AnnotationSidecarStore.sidecarFor(it.openPaper.file).isFile }
        .mapTo(HashSet()) { it.openPaper.documentId }
    val hasLocal: (String) -> Boolean = { it in local }
    // An empty or whitespace-only query lists every scoped row; otherwise the query value is
    // passed to search as it stands, untrimmed.
    return if (query.value.isBlank()) CrossPaperScope.listed(rows, hasLocal, scope)
    else CrossPaperScope.search(rows, query.value, hasLocal, scope)
}
