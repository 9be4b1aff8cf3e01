/*
 * Draws the library panel's tab row and the cross-paper notes panel. CrossPaperPanel loads indexed
 * papers and local notes from a CrossPaperIndex, and Zotero annotations through
 * NotesFolderBackfill, whenever the library or either workspace side changes. Each composition
 * filters the local notes by the query words, adds the Zotero rows that listCrossPaperRows keeps,
 * and passes both through CrossPaperNoteRow.byPaper. A second effect keyed on the query waits,
 * updates the page index and runs the full-text search, and its hits are listed after the note
 * rows.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.desktop.ai.DesktopOwnNotes
import com.bradania.desktop.ai.NoteOrganizeDialog
import com.bradania.desktop.companion.ResearchThemes
import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.export.NotesFolderBackfill
import com.bradania.desktop.export.loadZoteroRows
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.library.DesktopLibrary
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.ui.help.hintAnchor
import com.bradania.desktop.workspace.Workspace
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.help.HintId
import com.bradania.zotero.library.AnnotationScope
import com.bradania.zotero.library.CrossPaperScope
import com.bradania.zotero.observability.Analytics
import kotlinx.coroutines.delay

/** The library panel's tabs: the library, and the notes across papers. */
@Composable
internal fun LibraryPanelTabs(libraryPanel: LibraryPanelState) {
    // The selected index is the enum ordinal, so tab order and selection both follow Tab's
    // declaration order.
    PrimaryTabRow(selectedTabIndex = libraryPanel.tab.ordinal) {
        LibraryPanelState.Tab.entries.forEach { tab ->
            val key = if (tab == LibraryPanelState.Tab.LIBRARY) "library.tab" else "crosspaper.tab"
            val anchor = if (tab == LibraryPanelState.Tab.CROSS_PAPER) Modifier.hintAnchor(HintId.CROSS_SEARCH) else Modifier
            Tab(selected = libraryPanel.tab == tab, onClick = { libraryPanel.tab = tab }, anchor, text = { Text(Strings.get(key)) })
        }
    }
}

/**
 * The notes across papers: local highlights from the [CrossPaperIndex] and, with a [library], its
 * Zotero annotations, listed or searched (with the page text of the indexed papers); a row opens
 * its paper at its page, and Organize notes groups them.
 */
@Composable
internal fun ColumnScope.CrossPaperPanel(library: DesktopLibrary?, workspace: Workspace, libraryPanel: LibraryPanelState) {
    // Kept as a State rather than a delegated value because collectOwnNotes receives the State
    // itself; query is kept the same way for listCrossPaperRows.
    val notes = remember { mutableStateOf<List<CrossPaperIndex.Note>>(emptyList()) }
    var papers by remember { mutableStateOf<List<CrossPaperIndex.Paper>>(emptyList()) }
    // Keyed on library, so switching libraries starts again from an empty list marked reading
    // until the effect below replaces it.
    var zotero by remember(library) { mutableStateOf(ZoteroAnnotations(emptyList(), reading = true)) }
    val query = remember { mutableStateOf("") }
    var organizing by remember { mutableStateOf<DesktopOwnNotes?>(null) }
    var hits by remember { mutableStateOf<List<CrossPaperIndex.Hit>>(emptyList()) }
    // Pages done and total while the index updates before a search; null at all other times, which
    // hides the progress line.
    var indexing by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    val index = remember { CrossPaperIndex(DesktopPlatform.context) }
    // Reruns when the library or either workspace side changes, and reloads papers and local notes
    // before the Zotero side.
    LaunchedEffect(library, workspace.left, workspace.right) {
        papers = index.papers()
        notes.value = index.notes()
        // The Zotero side is read as the notes folder reads it: pulled only while unlocked.
        val backfill = library?.let(NotesFolderBackfill::of) ?: return@LaunchedEffect
        backfill.readZotero?.invoke()
        zotero = ZoteroAnnotations(loadZoteroRows(backfill), reading = false)
    }
    val docs = library?.documents.orEmpty()
    // Documents without a fileId are left out, so a Zotero row whose fileId is not here shows that
    // fileId as its title.
    val byFile = docs.filter { it.fileId != null }.associateBy { it.fileId!! }
    // Every paper known here: the library's documents and the PDFs on this computer.
    val scope = AnnotationScope(
        byFile.keys + papers.map { it.openPaper.fileId },
        docs.map { it.id }.toSet() + papers.map { it.openPaper.documentId },
    )
    // Local notes match like Zotero rows: every word of the query in the text or the comment.
    val words = CrossPaperScope.words(query.value)
    val rows = CrossPaperNoteRow.byPaper(
        notes.value.filter { n ->
            val text = listOfNotNull(n.highlight.text, n.highlight.comment).joinToString(" ").lowercase()
            // If words returns an empty list for a blank query, all is true and every local note
            // is listed.
            words.all { text.contains(it) }
        }.map { CrossPaperNoteRow.Local(it) } +
            listCrossPaperRows(zotero.rows, scope, query).map { CrossPaperNoteRow.Zotero(it, byFile[it.fileId]?.title ?: it.fileId) },
    )
    LaunchedEffect(query.value) {
        val q = query.value
        // Each query change restarts this effect and cancels a pending delay, so only a query left
        // unchanged for 250 ms goes on to indexing and search.
        if (q.isNotBlank()) delay(250L)
        // The pages of papers added or changed since the last search are indexed before it runs.
        if (q.isNotBlank()) index.update { done, total -> indexing = done to total }
        // Cleared after updating, so the progress line disappears once the search starts and stays
        // hidden for blank queries.
        indexing = null
        hits = if (q.isBlank()) emptyList() else index.search(q)
        if (q.isNotBlank()) {
            // rows here comes from the composition that started this effect, so the note count
            // matches the same query as the hits.
            Analytics.searchCrossPaper("library", Analytics.wordCount(q), rows.size + hits.size, Analytics.CrossPaperHits(text = hits.size, notes = rows.size))
        }
    }
    // Searching across papers is paid; listing the notes is not.
    OutlinedTextField(
        value = query.value,
        onValueChange = { if (it.isBlank() || query.value.isNotBlank() || Paywall.require(Analytics.PaywallGate.CROSS_PAPER)) query.value = it },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
    )
    // Organize receives the unfiltered notes state, the Zotero annotations and the scope, not the
    // query-filtered rows.
    Button(onClick = { organizing = collectOwnNotes(zotero, scope, byFile, notes) }) { Text(Strings.get("ai.organize.run")) }
    indexing?.let { (done, total) -> Text(Strings.get("crosspaper.indexing", done, total), style = MaterialTheme.typography.bodySmall) }
    val onOpened = libraryPanel::paperOpened
    LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
        items(rows.size, key = { rows[it].key }) { index ->
            CrossPaperItemContent(rows, workspace, onOpened, byFile, library?.group?.id).invoke(this, index)
        }
        // The text- prefix and the trailing position keep hit keys unique even when a file and
        // page repeat in the results.
        items(hits.size, key = { "text-${hits[it].paper.openPaper.file.path}-${hits[it].pageIndex}-$it" }) { i ->
            val hit = hits[i]
            // clickable precedes padding, so the whole padded area opens the hit.
            Column(Modifier.fillMaxWidth().clickable(onClick = OpenCachedHitAction(workspace, hit, onOpened)).padding(horizontal = 12.dp, vertical = 8.dp)) {
                Text(where(hit.paper, hit.pageIndex), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(hit.snippet, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
    // The dialog shows while organizing is set and clears it on dismiss; opening a note opens its
    // paper at the note's target and then reports the open to the panel.
    organizing?.let { own ->
        NoteOrganizeDialog(
            notes = own,
            scopeName = Strings.get("crosspaper.tab"),
            onOpen = { note -> workspace.openCached(own.paper(note).at(own.target(note))); onOpened() },
            onOpenTheme = { file -> ResearchThemes.select(file); workspace.openFile(file) },
            onDismiss = { organizing = null },
        )
    }
}
