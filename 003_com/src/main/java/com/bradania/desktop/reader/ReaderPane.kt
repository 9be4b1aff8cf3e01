/*
 * Hosts one open paper in a workspace pane and feeds keyboard focus, the saved view and pane-level
 * facts into a ReaderState. A state is created for each paper and closed through a disposable; at
 * launch it opens the file and replays the saved PaperView. Reader requests, workspace requests
 * and any press in the pane all go through takeKeys, which picks either the pane itself or the
 * reading column, depending on mode and split side. Effects push host facts (translation twin,
 * note beside, pane size) into the state, and once the position settles they report the place back
 * to the host.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.reading.ReadingSurface
import com.bradania.desktop.ui.ContextMenuHostState
import com.bradania.desktop.ui.ContextMenuPopup
import com.bradania.desktop.ui.SplitDirection
import com.bradania.desktop.ui.contextMenuOpener
import com.bradania.desktop.ui.isAppDark
import com.bradania.desktop.workspace.LocalPaneHost
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.desktop.workspace.PaperView
import com.bradania.mendeley.ui.AppPrefs

/**
 * One paper in a workspace pane: the toolbar over the sidebar and the pages (or the reading view).
 * The reader state lives as long as the pane shows this paper; any press in the pane focuses it.
 */
@Composable
fun ReaderPane(paper: OpenPaper, onFocus: () -> Unit, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    // Keyed on the paper, a new ReaderState, and with it a new session, is made whenever the pane
    // switches papers.
    val state = remember(paper) { ReaderState(paper, scope) }
    // Closing on dispose, and on a new paper, releases the paper's session.
    DisposableEffect(state) { ReaderStateDisposable(state) }
    LaunchedEffect(state) {
        // open runs first, so the document exists before the saved view is replayed.
        state.open()
        // A paper reopened in a saved view takes its zoom, side panel and mode back.
        paper.view?.let { view ->
            state.zoom = view.zoom
            state.sidebarVisible = view.sidebar
            // toggleMode switches modes rather than setting one, so it is called only while still
            // in PDF mode and only when a document opened.
            if (view.reading && state.mode == ReaderState.Mode.PDF && state.document != null) state.toggleMode()
        }
    }

    // These flags are remembered per reader state, so a new paper starts with the popups closed.
    val goToOpen = remember(state) { mutableStateOf(false) }
    val pageToolsOpen = remember(state) { mutableStateOf(false) }
    val textFocused = remember(state) { mutableStateOf(false) }
    // The find field keeps the keys it is typed with while it has focus.
    LaunchedEffect(state.find.fieldFocused) { textFocused.value = state.find.fieldFocused }
    val focus = remember { FocusRequester() }
    // On the reading side the reading column takes the keys, unless it (or its find field) holds them already.
    val reading = remember { FocusRequester() }
    val readingKeys = remember { mutableStateOf(false) }
    // In PDF mode, or when the split's active side is not the reading column, the pane takes the
    // keys; otherwise the reading column does, unless it already has focus.
    val takeKeys = {
        if (state.mode != ReaderState.Mode.READING || state.splitSide != ReaderState.SplitSide.READING) focus.requestFocus()
        // Until the reading column is composed the pane holds them.
        else if (!readingKeys.value && !reading.requestFocus(FocusDirection.Enter)) focus.requestFocus()
    }
    // Keys the pane holds go on to the reading column once it shows (a paper opened straight into the Reading view).
    val paneKeys = remember { mutableStateOf(false) }
    // paneKeys is true only while the pane itself holds focus, so a change of mode or
    // readingStatus that brings up the reading column hands focus on to it.
    LaunchedEffect(state, paneKeys.value, state.mode, state.readingStatus) { if (paneKeys.value) runCatching { takeKeys() } }
    // Each focus request of the reader moves the keyboard focus to this pane.
    LaunchedEffect(state, state.focusRequests) {
        // The counters start at zero, so composing the pane never takes focus, and runCatching
        // absorbs requests made before the focus targets are attached.
        if (state.focusRequests > 0) runCatching { takeKeys() }
    }
    // The workspace's requests for this pane (shelf closed, pane selected) do the same.
    val host = LocalPaneHost.current
    val hostRequests = host?.focusRequests ?: 0L
    // With no host the count is zero, so no request is ever seen.
    LaunchedEffect(state, hostRequests) { if (hostRequests > 0) runCatching { takeKeys() } }
    // rememberUpdatedState lets the long-lived press handler call the latest onFocus without
    // restarting pointerInput.
    val focusNow by rememberUpdatedState(onFocus)
    // The twin shows the paper's translation paint; the source pane learns that the twin is up.
    val twin = Triple(host?.translationTwin == true, host?.isMirror == true, state.session.translationPaint)
    // Used as a key, the Triple reruns the sync whenever any of its three values changes.
    LaunchedEffect(state, twin) { state.syncTranslationPaint(twin) }
    // Once its start is restored the reader reports its place; the workspace keeps it for the shelf and the next start.
    LaunchedEffect(state, host) {
        // takeIf yields null until positionSettled, so the start position is not reported before
        // the saved one is restored; snapshotFlow emits only when page, zoom, mode or sidebar
        // actually change.
        snapshotFlow { PaperView(state.currentPage, state.zoom, state.mode == ReaderState.Mode.READING, state.sidebarVisible).takeIf { state.positionSettled } }
            .collect { view -> if (view != null) host?.noteView(view, state.pageCount, documentId = paper.documentId) }
    }
    // A note open in the other pane is where Send to note writes.
    val noteBeside = host?.noteBeside
    LaunchedEffect(state, noteBeside) { state.noteBeside = noteBeside }
    // A file that cannot be opened shows why instead of an empty reader.
    if (state.openFailed) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(Strings.get("reader.open.other", paper.title)) }
        // Returning here skips the split, size and key setup, which have no document to act on.
        return
    }
    // While the split is shown the PDF follows the reading view; hiding it resets the reader.
    val wasSplit = remember(state) { mutableStateOf(false) }
    // wasSplit is held per reader state and passed as a holder, so updateReadingSplit keeps its
    // value across runs.
    LaunchedEffect(state, state.readingSplitShown) { state.updateReadingSplit(state.readingSplitShown, wasSplit) }
    val density = LocalDensity.current
    val dark = isAppDark()

    Column(
        modifier
            .fillMaxSize()
            // The pane's width decides the figure slot and whether the reading split has room.
            .onSizeChanged { size ->
                val width = with(density) { size.width.toDp().value }
                // Sizes arrive in pixels and are turned into dp values: 1600 px at density 2 is
                // 800 dp.
                state.applyFigureSlotPaneWidth(width)
                state.applyReadingSplitRoom(ReadingSplitRule.fits(width, with(density) { size.height.toDp().value }, SplitDirection.SIDE_BY_SIDE))
            }
            .pointerInput(state) {
                awaitPointerEventScope {
                    while (true) {
                        // The Initial pass sees a press before any child handles it, so clicks on
                        // the pages, sidebar or toolbar all focus the pane; the event is not
                        // consumed, so the children still receive it.
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        if (event.type == PointerEventType.Press) { focusNow(); runCatching { takeKeys() } }
                    }
                }
            }
            .focusRequester(focus)
            .onFocusChanged { paneKeys.value = it.isFocused }
            .onKeyEvent(ReaderKeyHandler(state, scope, textFocused, goToOpen))
            .focusable(),
    ) {
        ReaderToolbar(
            state = state,
            sidePanel = state.sidebarVisible,
            onToggleSide = { state.sidebarVisible = !state.sidebarVisible },
            onGoTo = { goToOpen.value = true },
            goToOpen = goToOpen.value,
            onGoToDismiss = { goToOpen.value = false },
            onPageTools = { pageToolsOpen.value = !pageToolsOpen.value },
        )
        // The reading view is left out here, so the PDF find panel shows only outside reading
        // mode.
        if (state.find.active && state.mode != ReaderState.Mode.READING) ReaderFindPanel(state)
        if (state.tool == ReaderState.Tool.MARKER) MarkerToolBar(state)
        // A selected mark (not a sticky note) on the shown pages offers the palette to recolour it.
        state.selectedAnnotation?.takeIf { it.kind != "sticky_note" && (state.mode == ReaderState.Mode.PDF || state.readingSplitShown) }
            ?.let { AnnotationColorBar(state, it) }
        ReferenceJumpBack(state)
        if (pageToolsOpen.value && state.mode == ReaderState.Mode.PDF) PageToolsPopup(state) { pageToolsOpen.value = false }
        Row(Modifier.fillMaxSize()) {
            if (state.sidebarVisible) {
                ReaderSidebar(
                    state = state,
                    tab = state.sidebarTab,
                    onTab = { state.sidebarTab = it },
                    modifier = Modifier.width(SIDEBAR_WIDTH_DP.dp).fillMaxHeight(),
                )
            }
            val pages = Modifier.weight(1f).fillMaxHeight()
            if (state.mode == ReaderState.Mode.READING) {
                // hasFocus covers the column and any child, such as its find field, and
                // readingKeys carries it so takeKeys does not ask again.
                ReadingSurface(state, onRevealSource = state::revealSourcePage, modifier = pages.onFocusChanged { readingKeys.value = it.hasFocus }, focusRequester = reading)
                // Both sides use weight 1, so the PDF pages take an equal share beside the reading
                // column.
                if (state.readingSplitShown) PdfPagesWithMenu(state, dark, Modifier.weight(1f).fillMaxHeight())
            } else {
                PdfPagesWithMenu(state, dark, pages)
            }
        }
    }
}

/** The PDF pages with the reader's right-click menu, as the reading surface has its own. */
@Composable
private fun PdfPagesWithMenu(state: ReaderState, dark: Boolean, modifier: Modifier) {
    // The menu state is remembered per reader state, so it resets when the paper changes.
    val menu = remember(state) { ContextMenuHostState() }
    Box(modifier.contextMenuOpener(menu, state.tool == ReaderState.Tool.SELECT)) {
        PdfPageList(state, dark, Modifier.fillMaxSize(), AppPrefs.darkPdfPages)
        ContextMenuPopup(menu) { ReaderContextMenu.pdfEntries(state) }
    }
}
