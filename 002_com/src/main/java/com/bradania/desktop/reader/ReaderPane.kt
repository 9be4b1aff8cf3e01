/*
 * Builds the reader for one paper in a workspace pane. The first overload creates a ReaderState
 * for the paper, opens it, applies any saved view and passes the state on. The second overload
 * lays out the toolbar, the notice rows, the sidebar, the PDF pages or reading surface, and the
 * bars below. Much of that second overload routes keyboard focus. Several effects call takeKeys
 * when the pane gains focus, when the reader asks for it, when the host asks for it or when the
 * pane is pressed, and takeKeys sends the keys either to the pane itself or to the reading column.
 * Other effects report to the host: they send it the current view and take from it the note shown
 * beside. They also tell the state whether the pane is large enough for the split.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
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
import com.bradania.zotero.ui.AppPrefs

/**
 * One paper in a workspace pane. The reader state lives as long as the pane shows this paper: it
 * opens with the pane and closes (releasing the paper's session) when the pane leaves or shows
 * another paper. Any press in the pane focuses it.
 */
@Composable
fun ReaderPane(paper: OpenPaper, onFocus: () -> Unit, modifier: Modifier = Modifier) {
    // This scope is cancelled when the composable leaves composition, and it is handed to the
    // state.
    val scope = rememberCoroutineScope()
    // A different paper builds a new state, and the DisposableEffect below closes the old one.
    val state = remember(paper) { ReaderState(paper, scope) }
    DisposableEffect(state) { onDispose { state.close() } }
    LaunchedEffect(state) {
        // The saved view is applied only after open returns, so the checks below see the state as
        // it is once the paper has been opened.
        state.open()
        // A paper reopened in a saved view takes its zoom, side panel and mode back.
        paper.view?.let { view ->
            state.zoom = view.zoom
            state.sidebarVisible = view.sidebar
            // The mode is toggled only while it is still PDF and a document exists, so a saved
            // reading view switches at most once and never flips back.
            if (view.reading && state.mode == ReaderState.Mode.PDF && state.document != null) state.toggleMode()
        }
    }
    ReaderPane(state, onFocus, modifier)
}

/**
 * The reader for [state], which the caller opens and closes: the toolbar and notice bars over the
 * pages (or the reading view, with the PDF beside it while the split is shown), the tool bars and
 * the selection bar below.
 */
@Composable
fun ReaderPane(state: ReaderState, onFocus: () -> Unit, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    // This flag controls the toolbar's go-to prompt: the key handler and onGoTo open it, and
    // onGoToDismiss closes it.
    val goToOpen = remember(state) { mutableStateOf(false) }
    // This value is passed to handleReaderKey as its text-focus argument.
    val textFocused = remember(state) { mutableStateOf(false) }
    // The find field keeps the keys it is typed with while it has focus.
    LaunchedEffect(state.find.fieldFocused) { textFocused.value = state.find.fieldFocused }
    // Attached to the column below, which is the pane's own focus target.
    val focus = remember { FocusRequester() }
    // On the reading side the reading column takes the keys, unless it (or its find field) holds them already.
    val reading = remember { FocusRequester() }
    // Set by the reading surface's onFocusChanged, so it is true while focus is anywhere inside
    // the reading column.
    val readingKeys = remember { mutableStateOf(false) }
    // Every caller wraps this in runCatching, so a focus request that fails does not throw out of
    // the effect or the pointer handler.
    val takeKeys = {
        if (state.mode != ReaderState.Mode.READING || state.splitSide != ReaderState.SplitSide.READING) focus.requestFocus()
        // Until the reading column is composed the pane holds them.
        else if (!readingKeys.value && !reading.requestFocus(FocusDirection.Enter)) focus.requestFocus()
    }
    // Keys the pane holds go on to the reading column once it shows (a paper opened straight into the Reading view).
    val paneKeys = remember { mutableStateOf(false) }
    // Runs again when pane focus, mode or reading status changes, but passes keys on only while
    // the pane itself is focused.
    LaunchedEffect(state, paneKeys.value, state.mode, state.readingStatus) { if (paneKeys.value) runCatching { takeKeys() } }
    // Each focus request of the reader moves the keyboard focus to this pane.
    LaunchedEffect(state, state.focusRequests) {
        // This works as a counter: every increment reruns the effect, and the starting value of
        // zero requests nothing.
        if (state.focusRequests > 0) runCatching { takeKeys() }
    }
    // The workspace's requests for this pane (shelf closed, pane selected) do the same.
    val host = LocalPaneHost.current
    // Without a host the count stays at 0, so no request is made.
    val hostRequests = host?.focusRequests ?: 0L
    LaunchedEffect(state, hostRequests) { if (hostRequests > 0) runCatching { takeKeys() } }
    // The pointer handler below runs for as long as the state lives, so it reads the latest
    // onFocus through this without restarting.
    val focusNow by rememberUpdatedState(onFocus)
    // While the split is shown the PDF beside the reading view follows it; closing it resets the reader.
    val wasSplit = remember(state) { mutableStateOf(false) }
    // wasSplit keeps its value across reruns and is handed to readerSplitFollow on each change of
    // the split.
    LaunchedEffect(state, state.readingSplitShown) { readerSplitFollow(state.readingSplitShown, state, wasSplit) }
    val dark = isAppDark()
    // Once its start is restored the reader reports its place; the workspace keeps it for the shelf and the next start.
    LaunchedEffect(state, host) {
        // A negative currentPage is reported as page 0, and nothing is sent while the host is
        // null.
        snapshotFlow { PaperView(state.currentPage.coerceAtLeast(0), state.zoom, state.mode == ReaderState.Mode.READING, state.sidebarVisible).takeIf { state.positionSettled } }
            .collect { view -> if (view != null) host?.noteView(view, state.pageCount, documentId = state.paper.documentId) }
    }
    // A note open in the other pane is where Send to note writes.
    val noteBeside = host?.noteBeside
    // Each change of the host's note beside reruns this, so the state always holds the current
    // target.
    LaunchedEffect(state, noteBeside) { state.noteBeside = noteBeside }
    // The pane's size decides whether the reading split has room.
    val density = LocalDensity.current
    val splitRoom = remember(state) { mutableStateOf(true) }
    // SplitRoomSetter returns a setter that is invoked at once; it runs again each time the fit
    // result changes.
    LaunchedEffect(state, splitRoom.value) { SplitRoomSetter(state, splitRoom.value)() }
    // A file that cannot be opened shows why instead of an empty reader.
    if (state.openFailed) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(Strings.get("reader.open.other", state.paper.title)) }
        return
    }

    // focusRequester, onKeyEvent and the pointer handler all come before focusable, so they act on
    // this column as the focus target. The pixel size is converted to dp before the split test.
    Column(
        modifier
            .fillMaxSize()
            .onSizeChanged { size ->
                splitRoom.value = with(density) { ReadingSplitRule.fits(size.width.toDp().value, size.height.toDp().value, SplitDirection.SIDE_BY_SIDE) }
            }
            .pointerInput(state) {
                awaitPointerEventScope {
                    while (true) {
                        // The Initial pass sees a press before the children do, and since nothing
                        // is consumed the press still reaches the pages and the toolbar.
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        // Every press marks this pane as active through onFocus, then takes the
                        // keys.
                        if (event.type == PointerEventType.Press) { focusNow(); runCatching { takeKeys() } }
                    }
                }
            }
            .focusRequester(focus)
            .onFocusChanged { paneKeys.value = it.isFocused }
            .onKeyEvent { event ->
                // Reader bindings run first; only a key they leave unhandled may move focus.
                val handled = handleReaderKey(state, event, textFocused.value, scope) { goToOpen.value = true }
                // An unhandled key press on the reading side of the split hands the keyboard
                // back to the reader; the reader's own result is returned either way.
                if (!handled && event.type == KeyEventType.KeyDown &&
                    state.mode == ReaderState.Mode.READING &&
                    state.splitSide == ReaderState.SplitSide.READING
                ) state.requestFocus()
                // Returning false lets a key that was not handled go on to other handlers.
                handled
            }
            .focusable(),
    ) {
        ReaderToolbar(
            state = state,
            sidePanel = state.sidebarVisible,
            onToggleSide = { state.sidebarVisible = !state.sidebarVisible },
            onGoTo = { goToOpen.value = true },
            goToOpen = goToOpen.value,
            onGoToDismiss = { goToOpen.value = false },
            // In reading mode the page tools act on the PDF side of the split.
            onPageTools = { state.splitSide = ReaderState.SplitSide.PDF },
        )
        // In reading mode this find panel is not shown here.
        if (state.find.active && state.mode != ReaderState.Mode.READING) ReaderFindPanel(state)
        SyncNotice(state)
        ReanchorNotice(state)
        RecognitionNotice(state)
        MarkupNoticeRow(state)
        NoteSentNotice(state)
        // The notice is a string key, and its row is closed by StructureNoticeDismisser.
        state.structureNotice?.let { NoticeRow(Strings.get(it), onClose = StructureNoticeDismisser(state)) }
        ToolHint(state)
        // With weight(1f), this box takes all the height that the toolbar, the notice rows and the
        // bars below leave free.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The sidebar, when shown, beside the pages; in reading mode the reading column, with
            // the PDF beside it while the split is shown.
            Row(Modifier.fillMaxSize()) {
                if (state.sidebarVisible) {
                    ReaderSidebar(
                        state = state,
                        tab = state.sidebarTab,
                        onTab = { state.sidebarTab = it },
                        modifier = Modifier.width(SIDEBAR_WIDTH_DP.dp).fillMaxHeight(),
                    )
                }
                if (state.mode == ReaderState.Mode.READING) {
                    // The reading surface gets the reading requester that takeKeys aims at, and it
                    // reports its focus into readingKeys.
                    ReadingSurface(state, state::revealSourcePage, Modifier.weight(1f).onFocusChanged { readingKeys.value = it.hasFocus }, reading)
                    // Both halves have weight 1, so while the split is shown the reading column
                    // and the PDF share equally the width the sidebar leaves.
                    if (state.readingSplitShown) PdfPagesWithMenu(state, dark, Modifier.weight(1f).fillMaxHeight())
                } else {
                    PdfPagesWithMenu(state, dark, Modifier.weight(1f).fillMaxHeight())
                }
            }
            // Drawn after the row in the same Box, so the guide is laid over the pages.
            ReadingGuidePane(state)
        }
        SelectionTranslationCard(state)
        SelectionBar(state)
    }
}

/** The PDF pages with the reader's right-click menu, as the reading surface has its own. */
@Composable
private fun PdfPagesWithMenu(state: ReaderState, dark: Boolean, modifier: Modifier) {
    val menu = remember(state) { ContextMenuHostState() }
    // The right-click opener is enabled only while the select tool is active.
    Box(modifier.contextMenuOpener(menu, state.tool == ReaderState.Tool.SELECT)) {
        // Dark-page and page-colour settings are read from AppPrefs on each composition.
        PdfPageList(state, dark, Modifier.fillMaxSize(), AppPrefs.darkPdfPages, pageColor = AppPrefs.pageColor)
        ContextMenuPopup(menu) { ReaderContextMenu.pdfEntries(state) }
    }
}
