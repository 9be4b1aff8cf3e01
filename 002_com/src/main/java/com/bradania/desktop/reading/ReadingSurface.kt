package com.bradania.desktop.reading

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.bradania.desktop.ai.OwnKeyApprovalDialog
import com.bradania.desktop.ai.OwnKeyHold
import com.bradania.desktop.cite.CitationCardPopup
import com.bradania.desktop.keys.Chord
import com.bradania.desktop.keys.KeyAction
import com.bradania.desktop.keys.KeyBindings
import com.bradania.desktop.keys.mouseChords
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.platform.WindowsSettings
import com.bradania.desktop.reader.HiddenAnnotationsBanner
import com.bradania.desktop.reader.ReaderContextMenu
import com.bradania.desktop.reader.ReaderState
import com.bradania.desktop.translation.TranslationPrefs
import com.bradania.desktop.translation.rememberTranslationAILabel
import com.bradania.desktop.ui.ContextMenuHostState
import com.bradania.desktop.ui.ContextMenuPopup
import com.bradania.desktop.ui.TranslationSettingsDialog
import com.bradania.desktop.ui.contextMenuOpener
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.ui.AppPrefs

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Shows the ready reading column: the list of reading items plus its bars, dialogs and popups. It
 * wires keys, pointer input, translation, read-aloud, ink and reveal requests to model and state.
 * Every effect is keyed on model, items or the document, so it restarts when the document or its
 * item list changes.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun ReadyColumn(
    model: ReadingSurfaceModel,
    onRevealSource: (Int) -> Unit,
    focusRequester: FocusRequester?,
) {
    val state = model.state
    val items = state.readingItems
    val sources = state.readingSources
    val listState = state.readingListState
    val geometry = model.geometry
    val ownFocus = remember { FocusRequester() }
    // A caller-supplied requester takes precedence, so focus can be set from outside. The local
    // one is used only when none is passed.
    val rootFocus = focusRequester ?: ownFocus
    val findFocus = remember { FocusRequester() }
    var findFocused by remember { mutableStateOf(false) }
    val highlights = state.readingHighlights
    LaunchedEffect(state.annotations.highlights, sources) { state.landGlyphAddresses(sources) }
    val keyScope = rememberCoroutineScope()
    val wheel = remember { WheelNotches() }

    // Translation runs only when the gate allows it for this tier and document.
    val facts = ReadingTranslationGate.facts()
    val prefetch = ReadingTranslationGate.prefetchesOpenDocument(facts.tier, facts.ownKey)
    val paidAllowed = BillingStore.entitlements.isUnlocked() || Paywall.isFreeSurface(state.paper)
    val translate = ReadingTranslationGate.allows(TranslationPrefs.readingOn, paidAllowed, facts)
    // Retarget before enabling.
    LaunchedEffect(items, translate, facts.language) {
        facts.language?.let { model.translationSession.retarget(it) }
        model.translation.setBlocks(items)
        if (translate) model.bindTranslationCache()
        if (!translate) model.translationShareClosed()
        model.translation.setEnabled(translate)
        if (!translate) {
            model.translationSession.close()
            OwnKeyHold.release(model.translationSession)
        } else {
            model.translationShareOpened()
        }
    }
    // While translation is on, follow the keys of the visible items.
    LaunchedEffect(model.translation.enabled, prefetch) {
        model.translationSession.setPrefetchOpenDocument(prefetch)
        if (!model.translation.enabled) return@LaunchedEffect
        launch { model.prefetchTranslations(state) }
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.mapNotNull { it.key as? String } }
            .collect { keys -> model.translateVisible(keys, state) }
    }
    DisposableEffect(model) { onDispose { model.flushInk() } }

    // Only indexes with at least one inline markup are stored, so markups[index] is null for items
    // without any.
    val markups = remember(items, sources, highlights) {
        items.mapIndexedNotNull { index, item ->
            ReadingAnnotationMap.inlineMarkups(item, sources[item.sourceBlockId], highlights)
                .takeIf { it.isNotEmpty() }
                ?.let { index to it }
        }.toMap()
    }
    val badges = remember(items, sources, highlights) {
        ReadingAnnotationMap.badgeOwners(items, sources, highlights)
    }
    val markerWidthPx = with(LocalDensity.current) { ReadingMarker.WIDTH.toPx() }
    // The palette index is clamped, so an out-of-range stored value still yields a colour instead
    // of throwing.
    val (r, g, b) = ReaderState.PALETTE[model.paletteIndex.coerceIn(0, ReaderState.PALETTE.lastIndex)]
    val markerColor = Color(r, g, b)

    LaunchedEffect(model) { model.loadBookmarks() }
    LaunchedEffect(model) { model.watchSidecars() }
    val readAloud = model.readAloud
    DisposableEffect(model) { onDispose { readAloud.stop() } }
    // Any change to the item list stops read-aloud, since its position refers to the old items.
    LaunchedEffect(items) { readAloud.stop() }

    // Windows: poll the system text size and the screen-reader state.
    if (DesktopPlatform.os == DesktopPlatform.Os.WINDOWS) {
        // This loop never ends on its own. It stops only when the effect leaves composition or the
        // model changes. It polls every 2 seconds.
        LaunchedEffect(model) {
            while (true) {
                model.refreshSystemTextSize()
                readAloud.updateScreenReader(WindowsSettings.screenReaderRunning())
                delay(2_000)
            }
        }
    }
    FollowReadAloud(model, listState, geometry)
    LaunchedEffect(
        items,
        state.inkVersion,
        state.ink.revision,
        model.inkReloads,
        state.inkHidden,
    ) { model.ink.refresh(if (state.inkHidden) null else state.ink, items, model.sources) }
    LaunchedEffect(items) { model.refreshSearch() }
    // Dropping the selected highlight clears the selection.
    LaunchedEffect(highlights) {
        val selected = model.selectedAnnotationId ?: return@LaunchedEffect
        if (highlights.none { it.id == selected }) {
            model.clearSelection()
        }
    }
    // Restore the saved reading page once per document, unless something
    // else already claimed or moved the position.
    var resumed by remember(state.paper.documentId) { mutableStateOf(false) }
    // Each way out that sets resumed ends the attempt for this document: no saved page, a pending
    // scroll or reveal, or a position the user already moved. If no anchor is found, resumed stays
    // false, so the next items list retries. Index 0 needs no scroll.
    LaunchedEffect(items) {
        if (resumed || items.isEmpty()) return@LaunchedEffect
        val page = AppPrefs.readingResumePage(state.paper.documentId) ?: run {
            resumed = true
            return@LaunchedEffect
        }
        if (model.scrollRequest != null || state.readingReveal != null) {
            resumed = true
            return@LaunchedEffect
        }
        val untouched = listState.firstVisibleItemIndex == 0 &&
            listState.firstVisibleItemScrollOffset == 0
        if (!untouched) {
            resumed = true
            return@LaunchedEffect
        }
        val index = readingAnchorIndex(page, items) ?: return@LaunchedEffect
        resumed = true
        if (index > 0) listState.scrollToItem(index)
    }
    // Report the source page of the first visible item as it changes.
    LaunchedEffect(items, state.paper.documentId) {
        if (items.isEmpty()) return@LaunchedEffect
        // getOrNull covers a first visible index past the end of a shorter items list.
        // distinctUntilChanged reports only page changes, not every scroll frame.
        snapshotFlow { items.getOrNull(listState.firstVisibleItemIndex)?.sourcePage }
            .distinctUntilChanged()
            .collect { page -> state.onResumeAnchor(page) }
    }
    LaunchedEffect(model.scrollRequest) {
        model.scrollRequest?.let { index ->
            model.scrollRequest = null
            listState.scrollToItem(index)
        }
    }

    // Scroll the current search hit into view when a reveal is requested.
    LaunchedEffect(model.searchReveal) {
        val hit = model.currentHit ?: return@LaunchedEffect
        revealHit(hit, listState, geometry) { model.container }
    }

    // Consume a pending reveal: find its item by block id, else by page,
    // scroll to it, select its annotation and flash the revealed range.
    LaunchedEffect(state.readingReveal) {
        val reveal = state.readingReveal ?: return@LaunchedEffect
        // The reveal is consumed right away, before any lookup. A reveal whose block and page
        // match no item is dropped, not kept for retry.
        state.consumeReadingReveal(reveal)
        // The block id may match either the item's source block or its caption block. Otherwise
        // the first item with sourcePage >= page + 1 is used, which reads reveal.page as 0-based
        // and sourcePage as 1-based.
        val block = reveal.blockId?.let { id ->
            items.indexOfFirst { it.sourceBlockId == id || it.captionBlockId == id }.takeIf { it >= 0 }
        } ?: items.indexOfFirst { it.sourcePage >= reveal.page + 1 }.takeIf { it >= 0 }
            ?: return@LaunchedEffect
        val text = items[block].text
        val highlightLength = text?.length ?: 0
        // Example: with text length 10 and range 3..5, start = 3 and end = 6. If the range is
        // missing, the whole text from 0 to 10 is flashed. An empty or inverted range also falls
        // back to flashing up to the text end.
        val start = reveal.range?.first?.coerceIn(0, highlightLength) ?: 0
        val end = reveal.range?.let { (it.last + 1).coerceIn(start, highlightLength) }
            ?: highlightLength
        // Only a one-character hit at start is revealed, so the scroll aims at the start of the
        // range.
        revealHit(ReadingSearchHit(block, start, start + 1), listState, geometry) { model.container }
        reveal.annotationId?.let { id ->
            model.selectAnnotation(id)
        }
        val hit = ReadingSearchHit(block, start, if (end > start) end else highlightLength)
        model.flash(hit)
    }

    val openSearch: () -> Unit = { model.openSearch() }
    val readAloudStart: () -> Unit = { readAloud.toggle(listState.firstVisibleItemIndex, model.selection) }
    val closeSearch: () -> Unit = {
        model.closeSearch()
        runCatching { rootFocus.requestFocus() }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .onFocusChanged { readAloud.onFocusChanged(it.isFocused) }
            .focusRequester(rootFocus)
            .focusable()
            .onPreviewKeyEvent { event ->
                val chord = Chord.of(event)
                // Any key-down other than the read-aloud chord is passed to read-aloud, so the
                // toggle key does not count as a separate key press.
                if (event.type == KeyEventType.KeyDown &&
                    !KeyBindings.matches(KeyAction.READING_READ_ALOUD, chord)
                ) {
                    readAloud.keyPressed()
                }
                // Pointer chords go through the same handler as key chords, so one binding table
                // serves both.
                beforeChildren(
                    model,
                    openSearch,
                    readAloud,
                    readAloudStart,
                    closeSearch,
                    items,
                    listState,
                    findFocused,
                    keyScope,
                    chord,
                )
            }
            .onKeyEvent { event -> afterChildren(model, Chord.of(event)) }
            .mouseChords { chord ->
                beforeChildren(
                    model,
                    openSearch,
                    readAloud,
                    readAloudStart,
                    closeSearch,
                    items,
                    listState,
                    findFocused,
                    keyScope,
                    chord,
                )
            },
    ) {
        ReadingHeader(
            model,
            { if (model.searchOpen) closeSearch() else openSearch() },
            { if (readAloud.isActive) readAloud.stop() else readAloudStart() },
            onRevealSource,
        )
        ReadingInkBar(model)
        if (model.searchOpen) {
            ReadingFindBar(
                model,
                findFocus,
                { findFocused = it },
                closeSearch,
            )
        }
        if (readAloud.isActive) {
            ReadAloudBar(readAloud)
        }
        readAloud.notice?.let { ReadAloudNotice(it) }
        model.marker.notice?.let { ReadAloudNotice(it) }
        val contextMenu = remember { ContextMenuHostState() }
        val citeHover = model.citationHover
        val citeAllowed = model.citationCardAllowed && !contextMenu.isOpen
        // The citation card goes away when it is not allowed or the list scrolls.
        LaunchedEffect(citeAllowed, listState.isScrollInProgress, model.scale) {
            // This dismisses only and never re-opens. model.scale is a key so that a zoom also
            // re-runs the check.
            if (!citeAllowed || listState.isScrollInProgress) {
                citeHover.dismiss()
            }
        }
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .onGloballyPositioned { model.container = it }
                .onPointerEvent(PointerEventType.Move) {
                    citeHover.onPointerMove(it, citeAllowed, geometry, items) { model.container }
                }
                .onPointerEvent(PointerEventType.Exit) { citeHover.onPointerExit() }
                .onPointerEvent(PointerEventType.Press, PointerEventPass.Initial) { citeHover.dismiss() }
                .contextMenuOpener(contextMenu, model.inkEditor.tool == null)
                .readingToolInput(model, geometry) { model.container }
                .columnSelection(model, geometry, listState, rootFocus) { model.container }
                .readingMarkerTrail({ model.marker.trail }, { markerColor }, markerWidthPx)
                .readingSweepBand { model.placement.band }
                .onPointerEvent(PointerEventType.Scroll, PointerEventPass.Initial) { wheel.onScroll(it, model) },
            contentAlignment = Alignment.TopCenter,
        ) {
            val scale = model.scale
            val aiLabel = rememberTranslationAILabel()
            LazyColumn(
                modifier = Modifier
                    .widthIn(max = (720f * scale.coerceAtLeast(1f) + 80f).dp)
                    .fillMaxWidth()
                    .fillMaxHeight(),
                state = listState,
                contentPadding = PaddingValues(top = 12.dp, bottom = 120.dp),
            ) {
                itemsIndexed(items) { index, item ->
                    ReadingBlock(model, index, item, geometry, markups[index], badges, onRevealSource, scale, aiLabel)
                }
            }
            VerticalScrollbar(
                rememberScrollbarAdapter(listState),
                Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(vertical = 2.dp),
            )
            HiddenAnnotationsBanner(state, Modifier.align(Alignment.TopCenter))
            ReadingSelectionBar(
                model,
                Modifier.align(Alignment.BottomCenter).padding(start = 16.dp, end = 16.dp, bottom = 20.dp),
            )
            model.noteDraft?.let { draft ->
                ReadingNoteEditor(
                    model,
                    draft,
                    Modifier.align(Alignment.BottomCenter).padding(start = 16.dp, end = 16.dp, bottom = 76.dp),
                )
            }
            model.preview?.let { ReadingFigurePreview(model, it, onRevealSource) }
            if (model.translationSheet) {
                TranslationSettingsDialog({ model.translationSheet = false })
            }
            OwnKeyApprovalDialog(model.translationSession, state.paper.documentId, model::translationOverview)
            val stickyDraft = state.stickyDraft
            val stickyAt = model.placement.stickyAt
            if (stickyDraft != null && stickyAt != null) {
                // The popup is shown only when both the draft and its position exist. It is offset
                // 12px right of the stored point.
                Popup(
                    offset = IntOffset(stickyAt.x.toInt() + 12, stickyAt.y.toInt()),
                    onDismissRequest = state::cancelStickyNote,
                    properties = PopupProperties(focusable = true),
                ) {
                    StickyNoteEditor(state)
                }
            }
            LaunchedEffect(stickyDraft) {
                // Clearing the position once the draft ends keeps a stale position from being used
                // by the next draft.
                if (stickyDraft == null) model.placement.stickyAt = null
            }
            // Leaving the select tool disarms the marker and the ink editor.
            LaunchedEffect(state.tool) {
                if (state.tool != ReaderState.Tool.SELECT) {
                    model.marker.disarm()
                    model.inkEditor.disarm()
                }
            }
            CitationCardPopup(citeHover) { entry ->
                val index = items.indexOfFirst { it.sourceBlockId == entry.blockId }
                // If the cited block is not in the reading items, the card falls back to revealing
                // its source page.
                if (index < 0) {
                    onRevealSource(entry.page)
                } else {
                    keyScope.launch {
                        revealHit(ReadingSearchHit(index, 0, 1), listState, geometry) { model.container }
                    }
                }
            }
            ContextMenuPopup(contextMenu) { ReaderContextMenu.readingEntries(model) }
        }
    }
}
