package com.bradania.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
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
import com.bradania.desktop.ai.DesktopOwnNotes
import com.bradania.desktop.ai.NoteOrganizeDialog
import com.bradania.desktop.companion.ResearchThemes
import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.export.NotesFolderBackfill
import com.bradania.desktop.export.loadZoteroRows
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.library.DesktopLibrary
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.workspace.Workspace
import com.bradania.zotero.library.AnnotationScope

/** The library panel's tabs: the library, and the notes across papers. */
@Composable
internal fun LibraryPanelTabs(libraryPanel: LibraryPanelState) {
    PrimaryTabRow(selectedTabIndex = libraryPanel.tab.ordinal) {
        LibraryPanelState.Tab.entries.forEach { tab ->
            val key = if (tab == LibraryPanelState.Tab.LIBRARY) "library.tab" else "crosspaper.tab"
            Tab(selected = libraryPanel.tab == tab, onClick = { libraryPanel.tab = tab }, text = { Text(Strings.get(key)) })
        }
    }
}

/**
 * The notes across papers: local highlights from the [CrossPaperIndex] and, with a [library], its
 * Zotero annotations; a row opens its paper at its page, and Organize notes groups them.
 */
@Composable
internal fun ColumnScope.CrossPaperPanel(library: DesktopLibrary?, workspace: Workspace, libraryPanel: LibraryPanelState) {
    val notes = remember { mutableStateOf<List<CrossPaperIndex.Note>>(emptyList()) }
    var papers by remember { mutableStateOf<List<CrossPaperIndex.Paper>>(emptyList()) }
    var zotero by remember(library) { mutableStateOf(ZoteroAnnotations(emptyList(), reading = true)) }
    val query = remember { mutableStateOf("") }
    var organizing by remember { mutableStateOf<DesktopOwnNotes?>(null) }
    LaunchedEffect(library, workspace.left, workspace.right) {
        val index = CrossPaperIndex(DesktopPlatform.context)
        papers = index.papers()
        notes.value = index.notes()
        // The Zotero side is read as the notes folder reads it: pulled only while unlocked.
        val backfill = library?.let(NotesFolderBackfill::of) ?: return@LaunchedEffect
        backfill.readZotero?.invoke()
        zotero = ZoteroAnnotations(loadZoteroRows(backfill), reading = false)
    }
    val docs = library?.documents.orEmpty()
    val byFile = docs.filter { it.fileId != null }.associateBy { it.fileId!! }
    // Every paper known here: the library's documents and the PDFs on this computer.
    val scope = AnnotationScope(
        byFile.keys + papers.map { it.openPaper.fileId },
        docs.map { it.id }.toSet() + papers.map { it.openPaper.documentId },
    )
    val rows = CrossPaperNoteRow.byPaper(
        notes.value.map { CrossPaperNoteRow.Local(it) } +
            listCrossPaperRows(zotero.rows, scope, query).map { CrossPaperNoteRow.Zotero(it, byFile[it.fileId]?.title ?: it.fileId) },
    )
    Button(onClick = { organizing = collectOwnNotes(zotero, scope, byFile, notes) }) { Text(Strings.get("ai.organize.run")) }
    val onOpened = libraryPanel::paperOpened
    LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
        items(rows.size, key = { rows[it].key }) { index ->
            CrossPaperItemContent(rows, workspace, onOpened, byFile, library?.group?.id).invoke(this, index)
        }
    }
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
