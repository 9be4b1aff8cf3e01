/*
 * Builds the cross-paper tab from three sources: local notes from CrossPaperIndex, Mendeley
 * annotation rows synced per library, and page-text and handwriting hits while a query is set.
 * CrossPaperPanel first derives a scope, which is either the selected collection or every local
 * paper plus every library document. One LaunchedEffect then reruns whenever the index, query,
 * Mendeley rows or scope change: it filters local and remote notes into that scope, groups them by
 * paper, brings the page index up to date and searches it. The list shows note rows, then text
 * hits, then handwriting hits, and every open action also calls paperOpened. The paywall is asked
 * only when a blank query becomes non-blank, so further edits and clearing always go through.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.desktop.ai.DesktopOwnNotes
import com.bradania.desktop.ai.NoteOrganizeDialog
import com.bradania.desktop.companion.ResearchThemes
import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.library.DesktopLibrary
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.workspace.Workspace
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.library.AnnotationScope
import com.bradania.mendeley.library.CrossPaperScope
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyAnnotationMirror
import com.bradania.mendeley.mendeley.MendeleyAnnotationSource
import com.bradania.mendeley.mendeley.MendeleyAnnotationStore
import com.bradania.mendeley.observability.Analytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The library panel's "Across papers" tab: the notes of the papers on this machine and the
 * library's Mendeley annotations, listed or searched within the selected collection (all papers
 * without one), the page text and handwriting hits while searching, and Organize notes over the notes in scope.
 */
@Composable
internal fun ColumnScope.CrossPaperPanel(library: DesktopLibrary?, workspace: Workspace, libraryPanel: LibraryPanelState) {
    // The index is rebuilt only when the library object changes. The query, notes, rows, hits and
    // indexing states are keyed on it, so a new library starts with an empty query and empty
    // lists.
    val index = remember(library) { CrossPaperIndex(DesktopPlatform.context) }
    val query = remember(index) { mutableStateOf("") }
    val notes = remember(index) { mutableStateOf<List<CrossPaperIndex.Note>>(emptyList()) }
    val mendeley = rememberMendeleyAnnotations(library)
    // Documents by id are used to title Mendeley rows and to open notes as library documents. The
    // map is keyed on the documents list so it follows changes to that list.
    val byId = remember(library, library?.documents) { library?.documents.orEmpty().associateBy { it.id } }
    val groupId = library?.group?.id
    val folderId = library?.folderId
    // With a folder selected, the scope is that collection. Otherwise it is every local paper's
    // file and document ids plus every library document id, so annotations on papers that are not
    // on this machine still count.
    val scope = remember(index, folderId, byId) {
        folderId?.let { library?.collectionScope(it) } ?: index.papers().map { it.openPaper }.let { papers ->
            AnnotationScope(papers.mapTo(HashSet()) { it.fileId }, papers.mapTo(HashSet()) { it.documentId } + byId.keys)
        }
    }
    // Falls back to the all-collections name when no folder is selected or the id matches no
    // folder.
    val scopeName = library?.folders?.firstOrNull { it.id == folderId }?.name ?: Strings.get("library.allFolders")
    var rows by remember(index) { mutableStateOf<List<CrossPaperNoteRow>>(emptyList()) }
    var hits by remember(index) { mutableStateOf<List<CrossPaperIndex.Hit>>(emptyList()) }
    var indexing by remember(index) { mutableStateOf<Pair<Int, Int>?>(null) }
    // Any key change cancels the running effect and starts a new one, so the 250 ms delay
    // debounces typing: each keystroke within 250 ms of the previous one drops the older search
    // before it reads anything. A blank query skips the wait, so clearing takes effect at once.
    LaunchedEffect(index, query.value, mendeley, scope) {
        val q = query.value
        if (q.isNotBlank()) delay(250L)
        // Notes are reread from the index on every run, so local highlights added since the last
        // run show up in the next one.
        notes.value = index.notes()
        // Local notes match like Mendeley rows: every word of the query in the text or the comment.
        val words = CrossPaperScope.words(q)
        val local = notes.value.filter { n ->
            val text = listOfNotNull(n.highlight.text, n.highlight.comment).joinToString(" ").lowercase()
            scope.contains(n.paper.openPaper.fileId, n.paper.openPaper.documentId) && words.all { text.contains(it) }
        }.map { CrossPaperNoteRow.Local(it) }
        // A Mendeley row is titled by its library document when the library knows it, and
        // otherwise by the raw document id.
        val remote = filterCrossPaperRows(index, mendeley.rows, scope, query)
            .map { CrossPaperNoteRow.Mendeley(it, byId[it.documentId]?.title ?: it.documentId) }
        // Local and remote rows are merged before grouping, so one paper's notes from both sources
        // sit together.
        rows = CrossPaperNoteRow.byPaper(local + remote)
        // The pages of papers added or changed since the last search are indexed before it runs.
        if (q.isNotBlank()) index.update { done, total -> indexing = done to total }
        indexing = null
        // A blank query empties the text hits and leaves only the note list.
        hits = if (q.isBlank()) emptyList() else index.search(q)
        if (q.isNotBlank()) {
            // The report records whether a collection or the whole library was searched, the
            // query's word count, and the note and text hit counts separately and summed.
            Analytics.searchCrossPaper(if (folderId != null) "collection" else "library", Analytics.wordCount(q), rows.size + hits.size, Analytics.CrossPaperHits(text = hits.size, notes = rows.size))
        }
    }
    // Handwriting hits follow the current query on their own, outside the effect above.
    val ink = rememberCrossPaperInkHits(index, query.value)
    val launcher = rememberCoroutineScope()
    var organizing by remember(index) { mutableStateOf<DesktopOwnNotes?>(null) }

    // Searching across papers is paid; listing the notes is not.
    OutlinedTextField(
        value = query.value,
        onValueChange = { if (it.isBlank() || query.value.isNotBlank() || Paywall.require(Analytics.PaywallGate.CROSS_PAPER)) query.value = it },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
    )
    // The notes in scope are collected in a coroutine of this composition. The non-null result
    // opens the organize dialog below, and closing that dialog sets organizing back to null.
    TextButton({ launcher.launch { organizing = collectOwnNotes(index, mendeley, scope, byId, groupId.orEmpty(), notes) } }) {
        Text(Strings.get("ai.organize.run"))
    }
    // Shown while the Mendeley rows have not yet been read from the store.
    if (mendeley.reading) LinearProgressIndicator(Modifier.fillMaxWidth())
    // Reads, for example, 3 of 10 while the page index catches up before a search.
    indexing?.let { (done, total) -> Text(Strings.get("crosspaper.indexing", done, total), style = MaterialTheme.typography.bodySmall) }
    // Draws and opens the note rows by position in rows.
    val item = CrossPaperPanelItem(rows, workspace, libraryPanel::paperOpened, byId, groupId)
    LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
        // Row keys come from the rows, so Compose can keep item state across reorders.
        items(rows.size, key = { rows[it].key }) { i -> with(item) { invoke(i) } }
        // The list position is appended to path and page so keys stay unique when one page yields
        // several hits.
        items(hits.size, key = { "text-${hits[it].paper.openPaper.file.path}-${hits[it].pageIndex}-$it" }) { i ->
            val hit = hits[i]
            Column(Modifier.fillMaxWidth().clickable(onClick = OpenCachedHitAction(workspace, hit, libraryPanel::paperOpened)).padding(horizontal = 12.dp, vertical = 8.dp)) {
                Text(where(hit.paper, hit.pageIndex), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(hit.snippet, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        // A handwriting hit opens the cached paper at the hit's display page.
        handwritingSection(query.value, ink) {
            workspace.openCached(it.paper.openPaper.copy(initialPage = it.hit.displayPage))
            libraryPanel.paperOpened()
        }
    }
    // A note whose document the library knows opens as that library document at the note's target.
    // Any other note opens the cached local paper at that target.
    organizing?.let { own ->
        NoteOrganizeDialog(
            notes = own,
            scopeName = scopeName,
            onOpen = { note ->
                val doc = note.documentId?.let { byId[it] }
                if (doc != null) workspace.open(doc, groupId, false, target = own.target(note), via = Analytics.OpenVia.CROSS_PAPER)
                else workspace.openCached(own.paper(note).at(own.target(note)))
                libraryPanel.paperOpened()
            },
            onOpenTheme = { file -> ResearchThemes.select(file); workspace.openFile(file) },
            onDismiss = { organizing = null },
        )
    }
}

/** The library's Mendeley annotation rows, synced into the account's store at most once a minute. */
@Composable
private fun rememberMendeleyAnnotations(library: DesktopLibrary?): MendeleyAnnotations {
    val groupId = library?.group?.id
    // The rows start with reading set to library != null, so the progress bar shows until the
    // first store read. Without a library the list stays empty and nothing is shown as reading.
    var annotations by remember(library, groupId) { mutableStateOf(MendeleyAnnotations(emptyList(), library != null)) }
    LaunchedEffect(library, groupId) {
        if (library == null) return@LaunchedEffect
        val key = MendeleyAnnotationMirror.libraryKey(groupId)
        // The store belongs to the active account, or to the anonymous one when nobody is signed
        // in.
        val store = MendeleyAnnotationStore.forAccount(DesktopPlatform.context, AccountStore.activeIdOrAnonymous)
        annotations = withContext(Dispatchers.IO) {
            // When the shared throttle refuses a refresh for this key, or the refresh fails
            // (runCatching swallows the error), the rows already in the store are shown unchanged.
            if (MendeleyAnnotationMirror.throttle.tryStart(key, System.currentTimeMillis())) {
                runCatching { MendeleyAnnotationMirror.refresh(MendeleyAnnotationSource.of(library.client), key, groupId, store) }
            }
            // The store is always read after the optional refresh, so the list reflects whatever
            // was synced last.
            MendeleyAnnotations(store.rows(key), false)
        }
    }
    return annotations
}
