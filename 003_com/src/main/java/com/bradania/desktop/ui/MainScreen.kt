/*
 * Builds the main window from shared state: AppSession, the optional DesktopLibrary, Workspace,
 * LocalShelf and LibraryPanelState, read during composition and changed through callbacks. The
 * search field writes library.query when there is a library, else a local query kept here that
 * LocalShelfList filters by. A BoxWithConstraints picks compact mode from the width: the panel and
 * the workspace then replace each other, otherwise the panel sits at a clamped width beside the
 * workspace. The workspace column stacks notices, the shelf strip, then the empty page or the
 * split panes, and each pane reaches the workspace through a PaneHost composition local.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.ViewCarousel
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.desktop.ai.PaperCardStartDialog
import com.bradania.desktop.ai.PaperCardTableDialog
import com.bradania.desktop.ai.PaperCardTableRequest
import com.bradania.desktop.ai.paperCardScopeTable
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.library.DesktopLibrary
import com.bradania.desktop.library.LocalShelf
import com.bradania.desktop.library.SmartView
import com.bradania.desktop.reader.NoteSource
import com.bradania.desktop.reader.ReaderTarget
import com.bradania.desktop.session.AppSession
import com.bradania.desktop.ui.help.hintAnchor
import com.bradania.desktop.watch.WatchFolder
import com.bradania.desktop.workspace.LocalPaneHost
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.desktop.workspace.PaneHost
import com.bradania.desktop.workspace.Workspace
import com.bradania.mendeley.ai.PaperCardTableRow
import com.bradania.mendeley.help.HintId
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.ui.AppPrefs
import kotlinx.coroutines.launch
import kotlinx.coroutines.delay

/** Quiet time after the last keystroke before a library search is reported. */
private const val QUERY_SETTLE_MILLIS = 1_500L

/**
 * The main two-pane view: a top bar (library toggle, search field, shelf, shortcuts and settings
 * buttons), the library panel beside the workspace, and in the workspace the open-paper shelf over
 * the reader panes drawn by [paneContent].
 *
 * With an account the panel lists the [library]; without one it lists the local [shelf].
 */
@Composable
fun MainScreen(
    session: AppSession,
    library: DesktopLibrary?,
    workspace: Workspace,
    /** Focus target of the search field. */
    searchFocus: FocusRequester,
    onSettings: () -> Unit,
    /** Renders a paper into a pane. */
    paneContent: @Composable (OpenPaper, Workspace.Side, Modifier) -> Unit,
    shelf: LocalShelf,
    onShortcuts: () -> Unit,
    libraryPanel: LibraryPanelState,
) {
    // The local shelf is scanned when it is (re)built for an account, and again as papers open.
    LaunchedEffect(shelf, workspace.left, workspace.right) { shelf.refresh() }
    // Without a library the search field filters the local shelf.
    var localQuery by remember(shelf) { mutableStateOf("") }
    // A query left alone for a moment counts as one search.
    LaunchedEffect(library, library?.query) {
        // Each query change restarts this effect, and that cancels the pending delay. A query is
        // reported only after 1.5 s without edits: keystrokes at 0, 0.4 and 0.9 s give one report
        // at 2.4 s.
        if (library == null) return@LaunchedEffect
        delay(QUERY_SETTLE_MILLIS)
        library.noteQuerySettled()
    }
    // A request for the search field (menu, shortcut) focuses it again.
    LaunchedEffect(libraryPanel.searchRequests) {
        // Keyed on the request count, so every increment refocuses the field. The starting count
        // of 0 takes no focus at launch.
        if (libraryPanel.searchRequests > 0) runCatching { searchFocus.requestFocus() }
    }
    // Files dropped on the window open in the workspace.
    val drop = rememberFileDropTarget { files ->
        DroppedFiles.toOpen(files)?.let {
            // DroppedFiles.toOpen gives null when none of the dropped files can be opened, and
            // then the drop does nothing.
            workspace.openFile(it, Analytics.OpenVia.DROP)
            // As with every open from this screen, the panel is told that a paper was opened.
            libraryPanel.paperOpened()
        }
    }

    Surface(Modifier.fillMaxSize().fileDrop(drop)) {
        Column(Modifier.fillMaxSize()) {
            TopBar(
                libraryPanel = libraryPanel,
                query = library?.query ?: localQuery,
                onQuery = { q -> if (library != null) library.query = q else localQuery = q },
                searchFocus = searchFocus,
                workspace = workspace,
                onShortcuts = onShortcuts,
                onSettings = onSettings,
            )
            HorizontalDivider()
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                // Too narrow for the paper beside the panel: the panel and the paper take turns.
                val compact = WindowLayout.isCompact(maxWidth.value)
                // Keyed on compact, so the panel state changes only when the width crosses between
                // compact and wide, not on every resize.
                LaunchedEffect(compact) { setPanelCompact(libraryPanel, compact) }
                val available = maxWidth.value
                // The stored width is clamped against the width available now. A narrower window
                // shrinks the panel without changing the stored preference.
                val panelWidth = LibraryPanelState.clampWidth(AppPrefs.libraryPanelWidth, available)
                Row(Modifier.fillMaxSize()) {
                    if (libraryPanel.visible) {
                        val panelModifier =
                            if (compact) Modifier.fillMaxSize() else Modifier.width(panelWidth.dp).fillMaxHeight()
                        LibraryPanel(library, shelf, localQuery, workspace, libraryPanel, panelModifier)
                        // The resize handle exists only in wide mode. It gets the clamped width
                        // and the available width to drag within.
                        if (!compact) LibraryResizeHandle(panelWidth, available)
                    }
                    // In compact mode with the panel visible, the workspace is not composed at
                    // all. Otherwise it takes the width left over.
                    if (!(compact && libraryPanel.visible)) {
                        WorkspaceColumn(workspace, paneContent, shelf, Modifier.weight(1f).fillMaxHeight())
                    }
                }
            }
        }
    }
}

/** The bar over the window: library toggle, search field, and the shelf, shortcuts and settings buttons. */
@Composable
private fun TopBar(
    libraryPanel: LibraryPanelState,
    query: String,
    onQuery: (String) -> Unit,
    searchFocus: FocusRequester,
    workspace: Workspace,
    onShortcuts: () -> Unit,
    onSettings: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        LibraryToggleButton(libraryPanel.open, ToggleFirst(libraryPanel))
        OutlinedTextField(
            value = query,
            onValueChange = onQuery,
            modifier = Modifier.weight(1f).focusRequester(searchFocus),
            singleLine = true,
            leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
            trailingIcon = {
                if (query.isNotEmpty()) {
                    // The clear button appears only over a non-empty query. It sends "" through
                    // onQuery, so it clears whichever query is in use.
                    IconButton(onClick = { onQuery("") }) { Icon(Icons.Outlined.Close, Strings.get("library.search.clear")) }
                }
            },
            placeholder = { Text(Strings.get("library.search.placeholder")) },
        )
        // The shelf toggle is offered once the shelf holds papers.
        if (!workspace.shelf.isEmpty) {
            IconButton(onClick = workspace::toggleShelf) {
                // The icon is tinted with the primary colour while the shelf is shown.
                Icon(Icons.Outlined.ViewCarousel, Strings.get("shelf.title"),
                    tint = if (workspace.shelfShown) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        ThemeButton(workspace, compact = true)
        IconButton(onClick = onShortcuts) { Icon(Icons.Outlined.Keyboard, Strings.get("keys.settings.title")) }
        IconButton(onClick = onSettings) { Icon(Icons.Outlined.Settings, Strings.get("settings.title")) }
    }
}

/** The library panel: the account's library, or the local shelf when no account is connected. */
@Composable
private fun LibraryPanel(
    library: DesktopLibrary?,
    shelf: LocalShelf,
    localQuery: String,
    workspace: Workspace,
    libraryPanel: LibraryPanelState,
    modifier: Modifier,
) {
    // With a paper open, the hint points at the tab that searches all papers.
    LaunchedEffect(workspace.left != null) { if (workspace.left != null) offerCrossSearchHint() }
    Column(modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The selected index is the tab enum's ordinal, and the tabs are emitted as LIBRARY then
        // CROSS_PAPER. The indicator matches only while the enum declares them in that order.
        TabRow(libraryPanel.tab.ordinal) {
            Tab(libraryPanel.tab == LibraryPanelState.Tab.LIBRARY, { libraryPanel.tab = LibraryPanelState.Tab.LIBRARY },
                text = { Text(Strings.get("library.tab")) })
            Tab(libraryPanel.tab == LibraryPanelState.Tab.CROSS_PAPER, { libraryPanel.tab = LibraryPanelState.Tab.CROSS_PAPER },
                Modifier.hintAnchor(HintId.CROSS_SEARCH), text = { Text(Strings.get("crosspaper.tab")) })
        }
        when {
            // The cross-paper tab wins whether or not there is a library. The local shelf is
            // listed only when there is none.
            libraryPanel.tab == LibraryPanelState.Tab.CROSS_PAPER -> CrossPaperPanel(library, workspace, libraryPanel)
            library == null -> LocalShelfList(shelf, localQuery, workspace, libraryPanel)
            else -> LibraryDocuments(library, shelf, workspace, libraryPanel)
        }
    }
}

/** The local shelf's papers that match the search field; a double-click opens one. */
@Composable
private fun ColumnScope.LocalShelfList(
    shelf: LocalShelf,
    localQuery: String,
    workspace: Workspace,
    libraryPanel: LibraryPanelState,
) {
    // The list is recomputed from the query on each composition. The selection is held by document
    // id and highlights nothing once that paper is filtered out.
    val papers = shelf.matching(localQuery)
    var selected by remember { mutableStateOf<String?>(null) }
    LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Rows are keyed by document id, so they keep their identity as the filter changes.
        items(papers, key = { it.documentId }) { paper ->
            LocalRow(paper, shelf.state(paper), paper.documentId == selected, { selected = paper.documentId }) {
                workspace.openCached(it, Analytics.OpenVia.LOCAL)
                libraryPanel.paperOpened()
            }
        }
    }
}

/** The library's filters and its documents; a double-click opens one. */
@Composable
private fun ColumnScope.LibraryDocuments(library: DesktopLibrary, shelf: LocalShelf, workspace: Workspace, libraryPanel: LibraryPanelState) {
    GroupPicker(library)
    SmartViewChips(library)
    FolderAndSort(library)
    library.notice?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    WatchFolderLine(WatchFolder.active)
    // Batches over the papers shown (downloaded rows and matching local papers), with their progress.
    val cardsFor = remember(library) { mutableStateOf<List<OpenPaper>?>(null) }
    val cardTable = remember(library) { mutableStateOf<PaperCardTableRequest?>(null) }
    Row {
        // Each button reads shownPapers at click time, so a batch covers exactly what the panel
        // shows then.
        TextButton({ PaperBatchLaunch.figures(PaperBatchLaunch.shownPapers(library, shelf)) }) { Text(Strings.get("library.batch.figures")) }
        TextButton({ PaperBatchLaunch.sections(PaperBatchLaunch.shownPapers(library, shelf)) }) { Text(Strings.get("library.batch.sections")) }
        TextButton({ cardsFor.value = PaperBatchLaunch.shownPapers(library, shelf) }) { Text(Strings.get("library.batch.action.ai")) }
    }
    FigureTableBatchStatus()
    SectionBatchStatus(onOpenFile = { workspace.openFile(it) })
    PaperCardBatchStatus(onOpenTable = { cardTable.value = it })
    // Starting calls PaperBatchLaunch.cards on the same list the dialog was opened with. The last
    // lambda opens the result table.
    cardsFor.value?.let { papers ->
        PaperCardStartDialog(papers, { PaperBatchLaunch.cards(papers) }, { cardsFor.value = null },
            paperCardScopeTable(library.visible(), library.group?.id)) { cardTable.value = it }
    }
    cardTable.value?.let { request ->
        // A row opens its library document, else the paper the batch read, at the quoted page or on its card.
        fun open(row: PaperCardTableRow, target: ReaderTarget?) {
            // doc is null when the row's document is not in the visible list. openPaperCard then
            // gets the file the batch read, looked up on disk by fileId.
            val doc = library.visible().firstOrNull { it.id == row.documentId }
            // The table closes only when openPaperCard reports that something opened. The card is
            // shown only when no page target is given.
            if (workspace.openPaperCard(doc, row.groupId, request.onDisk[row.fileId], target, showCard = target == null)) cardTable.value = null
        }
        PaperCardTableDialog(
            request,
            { row, page, quote -> open(row, ReaderTarget(page, NoteSource.Mode.PDF, null, null, null, quote)) },
            { row -> open(row, null) },
        ) { cardTable.value = null }
    }
    val selectedId = remember(library) { mutableStateOf<String?>(null) }
    val collectionFor = remember(library) { mutableStateOf<MendeleyClient.RemoteDocument?>(null) }
    // The key handler below captures this list, so Enter acts on the documents shown in this
    // composition.
    val docs = library.visible()
    val listFocus = remember(library) { FocusRequester() }
    val keys = Modifier.libraryOpenKeys(listFocus) { beside ->
        val doc = docs.firstOrNull { it.id == selectedId.value } ?: return@libraryOpenKeys false
        workspace.open(doc, library.group?.id, beside, library::noteOpened)
        libraryPanel.paperOpened()
        true
    }
    LazyColumn(Modifier.weight(1f).fillMaxWidth().then(keys), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        items(docs, key = { it.id }) { doc ->
            LibraryRow(
                doc = doc,
                state = library.rowState(doc.id),
                selected = doc.id == selectedId.value,
                onSelect = { selectedId.value = doc.id; runCatching { listFocus.requestFocus() } },
                onOpen = { d, openInSplit ->
                    workspace.open(d, library.group?.id, openInSplit, library::noteOpened)
                    libraryPanel.paperOpened()
                },
                onTrash = { library.moveToTrash(doc) },
                onSetRead = { read -> library.setRead(doc, read) },
                onAddToCollection = { setCollectionFor(collectionFor, doc) },
                onRemoveFromCollection = { removeFromCollection(library, doc) },
                onCopyBibTeX = { copyBibTeX(library, doc) },
                onCopyCitationKey = { copyCitationKey(library, doc) },
                onRemoveLocalPdf = { removeLocalPdf(library, doc) },
                inCollection = library.folderId != null,
                onRestore = if (library.view == SmartView.TRASH) { { library.restoreFromTrash(doc) } } else null,
            )
        }
    }
    // The picker is composed after the list, and it closes by clearing collectionFor.
    collectionFor.value?.let { doc -> CollectionPicker(library, doc) { collectionFor.value = null } }
}

/** Picks the collection that [doc] is added to. */
@Composable
private fun CollectionPicker(library: DesktopLibrary, doc: MendeleyClient.RemoteDocument, onDismiss: () -> Unit) {
    val folders = library.folders
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(Strings.get("action.cancel")) } },
        title = { Text(Strings.get("library.collection.addTo")) },
        text = {
            LazyColumn(Modifier.height(320.dp)) {
                // Items are built by index. CollectionPickerItem returns an item composable that
                // is invoked with this item scope and index, and the chosen folder adds the
                // document and closes the dialog.
                items(folders.size) { index ->
                    CollectionPickerItem(folders) { folder ->
                        library.addToCollection(doc, folder)
                        onDismiss()
                    }.invoke(this, index)
                }
            }
        },
    )
}

/** The workspace: open progress or failure, a notes link that found no paper, a web page sent to the browser, the shelf when it is up, then the panes. */
@Composable
private fun WorkspaceColumn(
    workspace: Workspace,
    paneContent: @Composable (OpenPaper, Workspace.Side, Modifier) -> Unit,
    shelf: LocalShelf,
    modifier: Modifier,
) {
    Column(modifier) {
        // The loading state is either fetching, which shows a progress bar, or failed, which shows
        // a message row. Null draws nothing.
        when (val l = workspace.loading) {
            is Workspace.Loading.Fetching -> LinearProgressIndicator(Modifier.fillMaxWidth())
            is Workspace.Loading.Failed -> Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(Strings.get("workspace.open.failed", l.title), Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.error, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // Retry is offered only when the failure carries a retry. Dismiss is always there.
                if (l.retry != null) TextButton(onClick = workspace::retryFailed) { Text(Strings.get("common.retry")) }
                TextButton(onClick = workspace::dismissFailure) { Text(Strings.get("action.dismiss")) }
            }
            null -> Unit
        }
        // A notes link whose paper is in no pane, on this machine or in the library.
        if (workspace.notesLinkMissing) Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(Strings.get("workspace.notice.sourceMissing"), Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
            TextButton(onClick = workspace::dismissNotesLinkMissing) { Text(Strings.get("action.dismiss")) }
        }
        // A web page that could not be made into a snapshot went to the browser instead.
        if (workspace.webPageInBrowser) Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(Strings.get("workspace.notice.webPageInBrowser"), Modifier.weight(1f))
            TextButton(onClick = workspace::dismissWebPageInBrowser) { Text(Strings.get("action.dismiss")) }
        }
        // No paper means neither side holds one. That decides the shelf below and the choice
        // between the empty page and the panes.
        val noPaper = workspace.left == null && workspace.right == null
        // The shelf shows when it holds papers and is toggled on, or when no paper is open.
        if (!workspace.shelf.isEmpty && (workspace.shelfShown || noPaper)) {
            ShelfStrip(workspace)
            HorizontalDivider()
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The box takes the height left under the notices and the shelf.
            if (noPaper) EmptyWorkspace(workspace, shelf) else Panes(workspace, paneContent)
        }
    }
}

/** The open-paper shelf: one card per parked paper; a click shows it, the cross closes it. */
@Composable
private fun ShelfStrip(workspace: Workspace) {
    LazyRow(
        Modifier.fillMaxWidth().height(OpenShelfLayout.STRIP_HEIGHT_DP.dp).padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(OpenShelfLayout.CARD_SPACING_DP.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Cards are keyed by document id, so closing one does not rebuild the others.
        items(workspace.shelf.entries, key = { it.documentId }) { entry ->
            OutlinedCard(
                Modifier.width(OpenShelfLayout.CARD_WIDTH_DP.dp).height(OpenShelfLayout.CARD_HEIGHT_DP.dp)
                    .clickable { workspace.showFromShelf(entry.documentId) },
            ) {
                Row(Modifier.fillMaxSize().padding(start = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(entry.paper.title, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall,
                        maxLines = 3, overflow = TextOverflow.Ellipsis)
                    // The close button sits inside the clickable card, so a click on the cross
                    // closes the paper and does not show it.
                    IconButton(onClick = { workspace.closeFromShelf(entry.documentId) }) {
                        Icon(Icons.Outlined.Close, Strings.get("shelf.shortcuts.close"))
                    }
                }
            }
        }
    }
}

/** No paper open: a short hint and the sample paper. */
@Composable
private fun EmptyWorkspace(workspace: Workspace, shelf: LocalShelf) {
    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(Strings.get("workspace.empty"), style = MaterialTheme.typography.bodyLarge)
        // The sample is opened in a coroutine tied to this empty page's composition.
        TextButton(onClick = { scope.launch { openSample(workspace, shelf) } }) { Text(Strings.get("workspace.empty.sample")) }
    }
}

/** The reader panes, one or two, split along the window's direction. */
@Composable
private fun Panes(workspace: Workspace, paneContent: @Composable (OpenPaper, Workspace.Side, Modifier) -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The split direction comes from the stored preference and the current size. The pane
        // minimum follows from that direction.
        val direction = WindowLayout.splitDirection(AppPrefs.splitPreference, maxWidth.value, maxHeight.value)
        val paneMin = WindowLayout.paneMinDp(direction).dp
        // Whether the current size has room to show both panes.
        workspace.panesRoomForTwo = WindowLayout.showsBothPanes(maxWidth.value, maxHeight.value, direction)
        val left = workspace.left
        val right = workspace.right
        // The split is active only when both sides hold a paper. A single paper fills the whole
        // area.
        SplitLayout(
            direction = direction,
            fraction = AppPrefs.paneSplitFraction,
            split = left != null && right != null,
            minFirst = paneMin,
            minSecond = paneMin,
            onFraction = { p, commit -> AppPrefs.updatePaneSplitFraction(p, persist = commit) },
            onReset = { AppPrefs.updatePaneSplitFraction(WindowLayout.DEFAULT_PANE_FRACTION) },
            modifier = Modifier.fillMaxSize(),
            swapped = workspace.swapped,
        ) {
            // Left is emitted first and right second. swapped is passed to SplitLayout, which uses
            // it when placing the two panes.
            left?.let { paper -> Pane(workspace, paper, Workspace.Side.LEFT, paneContent) }
            right?.let { paper -> Pane(workspace, paper, Workspace.Side.RIGHT, paneContent) }
        }
    }
}

/** One pane: a single box so the split layout measures one child per side. */
@Composable
private fun Pane(workspace: Workspace, paper: OpenPaper, side: Workspace.Side, paneContent: @Composable (OpenPaper, Workspace.Side, Modifier) -> Unit) {
    // The pane's content reaches the workspace through its host.
    val host = remember(workspace, side) { PaneHost(workspace, side) }
    CompositionLocalProvider(LocalPaneHost provides host) {
        Box(Modifier.fillMaxSize()) { paneContent(paper, side, Modifier.fillMaxSize()) }
    }
}
