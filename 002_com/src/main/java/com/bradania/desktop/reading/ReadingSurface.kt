/*
 * Builds the reading pane for an open paper: ReadingSurface makes one ReadingSurfaceModel per
 * ReaderState, and the body shows a loading spinner, a failure message or, once ready, the block
 * column built by ReadyColumn. ReadyColumn wires keyed effects for translation, annotation markup,
 * ink, search, saved-page resume and pending reveals, and hosts the list, its overlays and popups.
 * Keys go through two phases: readyColumnBeforeChildren runs in the preview pass and also handles
 * mouse chords, and readyColumnAfterChildren runs only for chords the focused children pass on.
 * Scrolling helpers such as revealHit and FollowReadAloud measure text through
 * ReadingColumnGeometry against model.container, which the list Box sets once it is laid out, so
 * those measurements return nothing until the first layout.
 */
package com.bradania.desktop.reading

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.areAnyPressed
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.bradania.desktop.ai.OwnKeyApprovalDialog
import com.bradania.desktop.ai.OwnKeyHold
import com.bradania.desktop.cite.CitationCardPopup
import com.bradania.desktop.cite.CitationHoverState
import com.bradania.desktop.cite.CitationTarget
import com.bradania.desktop.cite.ReferenceListEntry
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.keys.Chord
import com.bradania.desktop.keys.KeyAction
import com.bradania.desktop.keys.KeyBindings
import com.bradania.desktop.keys.mouseChords
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.platform.WindowsSettings
import com.bradania.desktop.reader.HiddenAnnotationsBanner
import com.bradania.desktop.reader.NoteDraftPanel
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
import com.bradania.zotero.observability.Analytics
import com.bradania.mendeley.reading.ReadAloudSentence
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.reading.ReadingItem
import com.bradania.zotero.translation.TranslationAILabel
import com.bradania.zotero.ui.AppPrefs
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Composes the ready column from the model's ReaderState. Most work runs in effects keyed on the
 * inputs it depends on, so a key change cancels the running block and starts it again. The list's
 * LazyListState belongs to the ReaderState, so the scroll position outlives this composable.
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
    // Uses the caller's requester when one is given, otherwise a local one, so the key handlers
    // and closeSearch always have a target to refocus.
    val rootFocus = focusRequester ?: ownFocus
    val findFocus = remember { FocusRequester() }
    // Kept as a MutableState and not read here, so the key handlers see the find field's focus at
    // event time rather than a value captured at composition.
    val findFocused = remember { mutableStateOf(false) }
    val highlights = state.readingHighlights
    // Runs again whenever the highlight list or the sources change.
    LaunchedEffect(state.annotations.highlights, sources) { state.landGlyphAddresses(sources) }
    val keyScope = rememberCoroutineScope()
    // One instance is kept across recompositions, so every Ctrl or Cmd scroll event in wheelZoom
    // goes through the same notch counter.
    val wheel = remember { WheelNotches() }

    // Translation runs only when the gate allows it for this tier and document.
    val facts = ReadingTranslationGate.facts()
    val prefetch = ReadingTranslationGate.prefetchesOpenDocument(facts.tier, facts.ownKey)
    // Paid translation is open when the entitlement is unlocked or when this paper counts as a
    // free surface.
    val paidAllowed = BillingStore.entitlements.isUnlocked || Paywall.isFreeSurface(state.paper)
    val translate = ReadingTranslationGate.allows(TranslationPrefs.readingOn, paidAllowed, facts)
    // Retarget before enabling.
    LaunchedEffect(items, translate, facts.language) {
        facts.language?.let { model.translationSession.retarget(it) }
        model.translation.setBlocks(items)
        if (translate) model.bindTranslationCache()
        if (!translate) model.translationShareClosed()
        model.translation.enabled = translate
        if (!translate) {
            model.translationSession.close()
            OwnKeyHold.release(model.translationSession)
        } else {
            model.translationShareOpened()
        }
    }
    // While translation is on, follow the keys of the visible items.
    LaunchedEffect(model.translation.enabled, prefetch) {
        // The prefetch flag is written before the enabled check, so it is updated even while
        // translation is off.
        model.translationSession.prefetchOpenDocument = prefetch
        if (!model.translation.enabled) return@LaunchedEffect
        // These child coroutines belong to the effect, so they are cancelled when translation is
        // disabled or prefetch changes.
        launch { model.translationSession.restoreFromCache() }
        launch { TranslationFollower(model, state).follow() }
        // Emits the keys of the visible items that are Strings and suspends here until the effect
        // is cancelled.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.mapNotNull { it.key as? String } }
            .collect(TranslationVisibilityCollector(model, state))
    }
    // Closes the translation share and session when the model changes or the column leaves
    // composition.
    DisposableEffect(model) {
        onDispose {
            model.translationShareClosed()
            model.translationSession.close()
        }
    }

    // Maps each item index to its non-empty inline markup list, and leaves out items with none.
    // For example, if only items 0 and 3 carry markup, the map has just the keys 0 and 3.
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
    // Converts the marker width from dp to pixels with the current density.
    val markerWidthPx = with(LocalDensity.current) { ReadingMarker.WIDTH.toPx() }
    // Clamps the stored palette index to the palette, so with six entries an index of 9 reads
    // entry 5 and a negative index reads entry 0. Each entry is then split into its three colour
    // components.
    val (r, g, b) = ReaderState.PALETTE[model.paletteIndex.coerceIn(0, ReaderState.PALETTE.lastIndex)]
    val markerColor = Color(r, g, b)

    // Both loaders are keyed on the model, so each runs once per model.
    LaunchedEffect(model) { model.loadBookmarks() }
    LaunchedEffect(model) { model.watchSidecars() }
    val readAloud = model.readAloud
    // Read-aloud stops when the column leaves composition, and also whenever the item list
    // changes, including when it is first composed.
    DisposableEffect(model) { onDispose { readAloud.stop() } }
    LaunchedEffect(items) { readAloud.stop() }

    // Windows: poll the system text size and the screen-reader state.
    if (DesktopPlatform.os == DesktopPlatform.Os.WINDOWS) {
        LaunchedEffect(model) {
            while (true) {
                model.refreshSystemTextSize()
                readAloud.updateScreenReader(WindowsSettings.screenReaderRunning())
                delay(2_000)
            }
        }
    }
    FollowReadAloud(model, listState, geometry)
    // Rebuilds the ink layer whenever the items, the ink version or revision, the reload counter
    // or the hidden flag change. While ink is hidden, refresh receives null instead of the ink.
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
        // Matches by id, so a selection survives list updates as long as a highlight with that id
        // remains.
        if (highlights.none { it.id == selected }) {
            model.clearSelection()
        }
    }
    // Restore the saved reading page once per document, unless something
    // else already claimed or moved the position.
    var resumed by remember(state.paper.documentId) { mutableStateOf(false) }
    LaunchedEffect(items) {
        // Every branch marks the resume as done, except the one where readingAnchorIndex finds no
        // item, which leaves it open for the next items change. For example, a saved page whose
        // anchor is item 40, with the list still at the top, scrolls to item 40; an anchor at item
        // 0 marks the resume as done without scrolling.
        if (resumed || items.isEmpty()) return@LaunchedEffect
        val page = AppPrefs.readingResumePage(state.paper.documentId) ?: run {
            resumed = true
            return@LaunchedEffect
        }
        if (model.scrollRequest != null || state.readingReveal != null) {
            resumed = true
            return@LaunchedEffect
        }
        // The position counts as untouched only at the first item with a zero offset.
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
        // Reads the source page of the first visible item, or null past the list end, and
        // distinctUntilChanged passes on only actual page changes.
        snapshotFlow { items.getOrNull(listState.firstVisibleItemIndex)?.sourcePage }
            .distinctUntilChanged()
            .collect(PageResumeCollector(state))
    }
    LaunchedEffect(model.scrollRequest) {
        // Clearing the request sets the key back to null, so a later request for the same index
        // starts the effect again. The null run returns at once.
        model.scrollRequest?.let { index ->
            model.scrollRequest = null
            listState.scrollToItem(index)
        }
    }

    // Scroll the current search hit into view when a reveal is requested.
    LaunchedEffect(model.searchReveal) {
        // Uses whichever hit is current when the reveal counter changes.
        val hit = model.currentHit ?: return@LaunchedEffect
        revealHit(hit, listState, geometry) { model.container }
    }

    // Consume a pending reveal: find its item by block id, else by page,
    // scroll to it, select its annotation and flash the revealed range.
    LaunchedEffect(state.readingReveal) {
        val reveal = state.readingReveal ?: return@LaunchedEffect
        // The reveal is consumed before the lookup, so a reveal that matches no item is still used
        // up.
        state.consumeReadingReveal(reveal)
        // A block id matches either an item's source block or its caption block. Without one, the
        // first item with sourcePage at least page + 1 is used, so reveal.page 3 picks the first
        // item whose sourcePage is 4 or more.
        val block = reveal.blockId?.let { id ->
            items.indexOfFirst { it.sourceBlockId == id || it.captionBlockId == id }.takeIf { it >= 0 }
        } ?: items.indexOfFirst { it.sourcePage >= reveal.page + 1 }.takeIf { it >= 0 }
            ?: return@LaunchedEffect
        val text = items[block].text
        // Clamps the range to the text. With 50 characters, range 10..19 gives start 10 and end
        // 20, and range 60..70 gives start and end 50. A null range covers the whole text, and
        // null text gives length 0.
        val highlightLength = text?.length ?: 0
        val start = reveal.range?.first?.coerceIn(0, highlightLength) ?: 0
        val end = reveal.range?.let { (it.last + 1).coerceIn(start, highlightLength) }
            ?: highlightLength
        // Scrolling uses a one-character hit at the start; the flash below covers the full range.
        revealHit(ReadingSearchHit(block, start, start + 1), listState, geometry) { model.container }
        reveal.annotationId?.let { id ->
            model.selectAnnotation(id)
        }
        // An empty or reversed range flashes from start to the end of the text. For example, range
        // 10..5 makes end equal to start 10, so the flash covers 10 to 50.
        val hit = ReadingSearchHit(block, start, if (end > start) end else highlightLength)
        model.flash(hit)
    }

    val openSearch: () -> Unit = { model.openSearch() }
    // Toggles read-aloud starting at the first visible item, with the current selection.
    val readAloudStart: () -> Unit = { readAloud.toggle(listState.firstVisibleItemIndex, model.selection) }
    val closeSearch: () -> Unit = {
        model.closeSearch()
        runCatching { rootFocus.requestFocus() }
    }
    // onFocusChanged comes before focusRequester, so it reports focus leaving the whole column and
    // its children, not just the column node. The preview handler runs before focused children,
    // and onKeyEvent runs only for events they did not consume.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .onFocusChanged { if (!it.hasFocus) readAloud.focusLeft() }
            .focusRequester(rootFocus)
            .focusable()
            .onPreviewKeyEvent { event ->
                val chord = Chord.of(event)
                // Every key-down other than the read-aloud chord is reported first. Key-ups skip
                // this but still go through the chord handler.
                if (event.type == KeyEventType.KeyDown &&
                    !KeyBindings.matches(KeyAction.READING_READ_ALOUD, chord)
                ) {
                    readAloud.keyPressed()
                }
                readyColumnBeforeChildren(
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
            // The find field and the note card keep the letters typed into them.
            .onKeyEvent { event -> !findFocused.value && model.noteDraft == null && readyColumnAfterChildren(model, Chord.of(event)) }
            .mouseChords { chord ->
                readyColumnBeforeChildren(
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
        // The header buttons toggle: search opens or closes, and read-aloud stops when active or
        // starts otherwise.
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
                { findFocused.value = it },
                closeSearch,
            )
        }
        if (readAloud.isActive) {
            ReadAloudBar(readAloud)
        }
        // The read-aloud notice and the marker notice each show only while set, one below the
        // other.
        readAloud.notice?.let { ReadAloudNotice(it) }
        model.marker.notice?.let { ReadAloudNotice(it) }
        val contextMenu = remember { ContextMenuHostState() }
        val citeHover = model.citationHover
        // The citation card is blocked while the context menu is open.
        val citeAllowed = model.citationCardAllowed && !contextMenu.isOpen
        // The citation card goes away when it is not allowed or the list scrolls.
        LaunchedEffect(citeAllowed, listState.isScrollInProgress, model.scale) {
            if (!citeAllowed || listState.isScrollInProgress) {
                citeHover.dismiss()
            }
        }
        // onGloballyPositioned stores the Box coordinates as model.container, which every geometry
        // lookup here needs. Press and Scroll are watched in the Initial pass, so the card is
        // dismissed and Ctrl or Cmd zoom consumes the wheel before the list sees the event.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .onGloballyPositioned { model.container = it }
                .onPointerEvent(PointerEventType.Move) {
                    citeHoverMove(model, citeAllowed, geometry, citeHover, items, this, it)
                }
                .onPointerEvent(PointerEventType.Exit) { citeHoverClear(citeHover, this, it) }
                .onPointerEvent(PointerEventType.Press, PointerEventPass.Initial) { citeHoverDismiss(citeHover, this, it) }
                .contextMenuOpener(contextMenu, model.inkEditor.tool == null)
                .readingToolInput(model, geometry) { model.container }
                .columnSelection(model, geometry, listState, rootFocus) { model.container }
                .readingMarkerTrail({ model.marker.trail }, { markerColor }, markerWidthPx)
                .readingSweepBand { model.placement.band }
                .onPointerEvent(PointerEventType.Scroll, PointerEventPass.Initial) { wheelZoom(wheel, model, this, it) },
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
                readingItems(items, model, geometry, markups, badges, onRevealSource, scale, aiLabel)
            }
            // The scrollbar is driven by the same list state, so it tracks both keyboard and wheel
            // scrolling.
            VerticalScrollbar(
                rememberScrollbarAdapter(listState),
                Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(vertical = 2.dp),
            )
            HiddenAnnotationsBanner(state, Modifier.align(Alignment.TopCenter))
            ReadingSelectionBar(
                model,
                Modifier.align(Alignment.BottomCenter).padding(start = 16.dp, end = 16.dp, bottom = 20.dp),
            )
            // The note editor sits at 76 dp from the bottom, above the selection bar at 20 dp.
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
            // The popup shows only when both a draft and an anchor exist, 12 px right of the
            // anchor. Dismissing it cancels the sticky note.
            if (stickyDraft != null && stickyAt != null) {
                Popup(
                    offset = IntOffset(stickyAt.x.toInt() + 12, stickyAt.y.toInt()),
                    onDismissRequest = state::cancelStickyNote,
                    properties = PopupProperties(focusable = true),
                ) {
                    StickyNoteEditor(state)
                }
            }
            LaunchedEffect(stickyDraft) {
                // Clears the anchor once the draft is gone, so a later draft has to set a new
                // anchor.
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
                if (index < 0) {
                    onRevealSource(entry.pageIndex)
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

/**
 * The active reading-tool input handler: every pointer gesture on the
 * surface is handed to the reading tool.
 */
private fun Modifier.readingToolInput(
    model: ReadingSurfaceModel,
    geometry: ReadingColumnGeometry,
    container: () -> LayoutCoordinates?,
): Modifier = pointerInput(model, geometry) {
    // awaitEachGesture hands each gesture to readingToolGesture in turn. pointerInput restarts the
    // handler when the model or geometry changes, and the container is read lazily through the
    // lambda.
    awaitEachGesture {
        readingToolGesture(model, container, geometry)
    }
}

/**
 * In reflowed mode selection is driven straight off pointer events. The time
 * and position of the last press are kept to count repeated clicks, and an
 * auto-scroller follows drags along the viewport.
 */
private fun Modifier.columnSelection(
    model: ReadingSurfaceModel,
    geometry: ReadingColumnGeometry,
    listState: LazyListState,
    focus: FocusRequester,
    container: () -> LayoutCoordinates?,
): Modifier = pointerInput(model, geometry) {
    // These holders live inside the pointerInput block, so they persist across gestures and reset
    // only when the model or geometry changes. Ref boxes let columnSelectionGesture update the
    // click count and the last press in place. The last position starts at Offset.Zero.
    val drag = AutoScroll()
    val lastDownTime = Ref.LongRef()
    val lastDownPosition = Ref.ObjectRef<Offset>().apply { element = Offset.Zero }
    val clicks = Ref.IntRef()
    // coroutineScope gives columnSelectionGesture a scope whose child coroutines end with the
    // pointer input block.
    coroutineScope {
        columnSelectionGesture(
            drag = drag,
            listState = listState,
            container = container,
            geometry = geometry,
            clicks = clicks,
            lastDownTime = lastDownTime,
            lastDownPosition = lastDownPosition,
            model = model,
            focus = focus,
        )
    }
}

/**
 * Keeps read-aloud in view: when the narrated sentence changes or a reveal is
 * requested and the sentence is not fully on screen, the column follows.
 * Sentences with known positions are eased to directly; otherwise the column
 * first jumps to the sentence's block and corrects after two frames. The
 * scroll lands the sentence a quarter of the way down the viewport.
 */
@Composable
private fun FollowReadAloud(
    model: ReadingSurfaceModel,
    listState: LazyListState,
    geometry: ReadingColumnGeometry,
) {
    // Seen reveals and the previous sentence are kept across recompositions. The effect is keyed
    // on the sentence index and the reveal counter only, so a new sentence object with the same
    // index does not start it again.
    val readAloud = model.readAloud
    // Seeded with the current count, so only a new reveal request forces a follow.
    var seenReveals by remember { mutableIntStateOf(readAloud.revealRequests) }
    // The previously followed sentence; if it was off screen the reader has
    // scrolled away, and the column does not follow.
    var previous by remember { mutableStateOf<ReadAloudSentence?>(null) }
    val sentence = readAloud.current
    LaunchedEffect(
        sentence?.index,
        readAloud.revealRequests,
    ) {
        val before = previous
        // Previous is updated before the null check, so a null sentence clears it.
        previous = sentence
        if (sentence == null) return@LaunchedEffect
        // A new reveal request forces a follow even while the list scrolls or
        // the previous sentence is off screen; consume it so it counts once.
        val revealChanged = readAloud.revealRequests != seenReveals
        seenReveals = readAloud.revealRequests
        // Without a new reveal, a scroll in progress is treated as the reader moving the list, and
        // nothing is followed.
        if (!revealChanged && listState.isScrollInProgress) {
            return@LaunchedEffect
        }
        val items = model.items
        val viewport = listState.layoutInfo.viewportSize.height.toFloat()
        val now = sentenceBounds(sentence, items, geometry, model.container)
        // Already fully visible, with a small margin at the bottom.
        val onScreen = now != null && now.first >= 0f && now.second <= viewport - 24f
        if (onScreen) return@LaunchedEffect

        if (!revealChanged) {
            val nearby = before ?: return@LaunchedEffect
            val nearbyBounds = sentenceBounds(nearby, items, geometry, model.container)
                ?: return@LaunchedEffect
            // Follows only if the previous sentence had bounds and some part of it lay inside the
            // viewport, that is, its bottom below 0 and its top above the viewport height.
            if (nearbyBounds.second <= 0f || nearbyBounds.first >= viewport) return@LaunchedEffect
        }
        val first = sentence.spans.first()
        val index = items.indexOfFirst { it.id == first.blockId }
        if (index < 0) return@LaunchedEffect
        // Null bounds mean the sentence is not laid out, so the list first jumps to its block.
        if (now == null) {
            listState.requestScrollToItem(index)
            // Two frames for the jump to be laid out before measuring the target.
            withFrameNanos {}
            withFrameNanos {}
        }
        val coordinates = model.container ?: return@LaunchedEffect
        val top = geometry.offsetTop(coordinates, index, first.start)
            ?: return@LaunchedEffect
        // Places the first span a quarter down the viewport. With an 800 px viewport and top at
        // 1000, the column scrolls by 800, so the span lands at 200.
        listState.animateScrollBy(top - viewport * 0.25f)
    }
}

/**
 * Find the text-column Y band of the sentence being read.
 * Null whenever any of it is not laid out yet.
 */
private fun sentenceBounds(
    sentence: ReadAloudSentence,
    items: List<ReadingItem>,
    geometry: ReadingColumnGeometry,
    container: LayoutCoordinates?,
): Pair<Float, Float>? {
    // Returns top and bottom in container coordinates. The top is the first span's start, and the
    // bottom is the last span's final character.
    container ?: return null
    val first = sentence.spans.firstOrNull() ?: return null
    val last = sentence.spans.last()
    val firstItem = items.indexOfFirst { it.id == first.blockId }
    if (firstItem < 0) return null
    val lastItem = items.indexOfFirst { it.id == last.blockId }
    if (lastItem < 0) return null
    val top = geometry.offsetTop(container, firstItem, first.start) ?: return null
    // Measures the bottom at the last character, end - 1, but never before the span start. A span
    // 10..15 measures at 14, and an empty span 10..10 measures at 10.
    val bottom = geometry.offsetBottom(container, lastItem, (last.end - 1).coerceAtLeast(last.start))
        ?: return null
    return top to bottom
}

/** Scroll the column so a search hit comes into view. */
internal suspend fun revealHit(
    hit: ReadingSearchHit,
    listState: LazyListState,
    geometry: ReadingColumnGeometry,
    container: () -> LayoutCoordinates?,
) {
    // If the item is not among the visible items, the list jumps there and waits one frame so the
    // layout info holds the item before measuring.
    if (listState.layoutInfo.visibleItemsInfo.none { it.index == hit.itemIndex }) {
        listState.scrollToItem(hit.itemIndex)
        withFrameNanos { }
    }
    val viewport = listState.layoutInfo.viewportSize.height.toFloat()
    val y = if (hit.inCaption || hit.inFloatText) {
        // Caption and float text hits reveal the item whole.
        null
    } else {
        container()?.let { geometry.offsetTop(it, hit.itemIndex, hit.start) }
    }
    // Scrolls only near the edges, placing the hit a third down the viewport. With a 900 px
    // viewport, y 30 scrolls by -270 and y 850 scrolls by 550, both landing at 300; y between 48
    // and 828 stays put. A missing container also leaves y null.
    if (y != null) {
        // Scroll only when the hit sits too near the top or bottom edge.
        if (y < 48f || y > viewport - 72f) {
            listState.scrollBy(y - viewport / 3f)
        }
        return
    }
    val visible = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == hit.itemIndex }
    // The item fits only when it lies wholly inside the viewport. Otherwise scrollToItem brings
    // its top to the start of the list.
    val fits = visible != null && visible.offset >= 0 &&
        visible.offset + visible.size <= viewport
    if (!fits) listState.scrollToItem(hit.itemIndex)
}

/** The next button-down that no inner element has consumed. */
internal suspend fun AwaitPointerEventScope.awaitUnconsumedButtonDown(): PointerInputChange {
    while (true) {
        // changedToDown counts only changes not already consumed, and only the first such change
        // in the event is returned.
        val down = awaitPointerEvent().changes.firstOrNull { it.changedToDown() }
        if (down != null) return down
    }
}

/**
 * Same matching as the local asks in readyColumnBeforeChildren: it records the matched action in
 * the holder for later noteUsed bookkeeping.
 */
private fun readyColumnBeforeChildrenAsks(
    chord: Chord,
    asked: Ref.ObjectRef<KeyAction?>,
    action: KeyAction,
): Boolean {
    val hit = KeyBindings.matches(action, chord)
    if (hit) asked.element = action
    return hit
}

private fun readyColumnFindFocused(findFocused: MutableState<Boolean>): Boolean {
    return findFocused.value
}

private fun readyColumnSetFindFocused(findFocused: MutableState<Boolean>, value: Boolean) {
    findFocused.value = value
}

/**
 * Scrolls by a signed share of the viewport height, animated on the key scope so the handler
 * returns at once. With a 1000 px viewport, .9 scrolls 900 px down and -.12 scrolls 120 px up. It
 * always reports the key as consumed.
 */
private fun readyColumnScrollColumn(
    listState: LazyListState,
    keyScope: CoroutineScope,
    share: Float,
): Boolean {
    val distance = listState.layoutInfo.viewportSize.height.toFloat() * share
    keyScope.launch { listState.animateScrollBy(distance) }
    return true
}

private fun readyColumnResumed(resumed: MutableState<Boolean>): Boolean {
    return resumed.value
}

private fun readyColumnSetResumed(resumed: MutableState<Boolean>, value: Boolean) {
    resumed.value = value
}

// Reading-view keys, handled before the focused children see the chord.
// Returns whether the chord was consumed.
private fun readyColumnBeforeChildren(
    model: ReadingSurfaceModel,
    onOpenFind: () -> Unit,
    readAloud: ReadingReadAloud,
    onStartReadAloud: () -> Unit,
    onCloseFind: () -> Unit,
    items: List<ReadingItem>,
    listState: LazyListState,
    findFocused: MutableState<Boolean>,
    keyScope: CoroutineScope,
    chord: Chord?,
): Boolean {
    // Branches are tried in order and the first match wins. A null chord or an open note draft
    // passes everything through. A match without an inner condition ends the check even when
    // nothing is done, as with next match while search is closed. Branches joined with && move on
    // to later bindings when the condition fails.
    val noteOpen = model.noteDraft != null
    var consumed = false
    var usedAction: KeyAction? = null
    // Records the matched action as a side effect, so usedAction names the binding of the branch
    // that was taken.
    fun asks(action: KeyAction): Boolean =
        if (KeyBindings.matches(action, chord)) {
            usedAction = action
            true
        } else {
            false
        }
    when {
        chord == null -> Unit
        noteOpen -> Unit
        asks(KeyAction.READING_FIND) -> {
            onOpenFind()
            consumed = true
        }
        asks(KeyAction.READING_TEXT_LARGER) -> {
            model.larger()
            consumed = true
        }
        asks(KeyAction.READING_TEXT_SMALLER) -> {
            model.smaller()
            consumed = true
        }
        asks(KeyAction.READING_TEXT_RESET) -> {
            model.resetScale()
            consumed = true
        }
        asks(KeyAction.READING_NEXT_MATCH) ->
            if (model.searchOpen) {
                model.stepSearch(1)
                consumed = true
            }
        asks(KeyAction.READING_PREVIOUS_MATCH) ->
            if (model.searchOpen) {
                model.stepSearch(-1)
                consumed = true
            }
        asks(KeyAction.READING_READ_ALOUD) ->
            if (readAloud.available) {
                onStartReadAloud()
                consumed = true
            }
        // Escape peels one layer: preview, armed ink tool, find bar, selection, then read-aloud.
        asks(KeyAction.READING_ESCAPE) ->
            when {
                model.preview != null ->
                    {
                        model.preview = null
                        consumed = true
                    }
                // Disarming ink is skipped while the find field has focus, so Escape goes on to
                // close the find bar. The find bar closes when its field has focus or nothing is
                // selected; otherwise the selection is cleared first.
                model.inkEditor.tool != null && !findFocused.value ->
                    {
                        model.inkEditor.disarm()
                        consumed = true
                    }
                model.searchOpen && (findFocused.value || model.selection == null) ->
                    {
                        onCloseFind()
                        consumed = true
                    }
                model.selection != null || model.selectedAnnotationId != null ->
                    {
                        model.clearSelection()
                        consumed = true
                    }
                readAloud.isActive -> {
                    readAloud.stop()
                    consumed = true
                }
                else -> Unit
            }
        // While the find field has focus, the remaining keys go to it.
        findFocused.value -> Unit
        // The copy, send and similar-passage actions count as consumed only when the model reports
        // success.
        asks(KeyAction.READING_COPY) -> consumed = model.copy(withPage = false)
        asks(KeyAction.READING_COPY_WITH_PAGE) -> consumed = model.copy(withPage = true, via = Analytics.Via.KEY)
        asks(KeyAction.READING_COPY_WITH_CITATION) -> consumed = model.copyWithCitation(via = Analytics.Via.KEY)
        asks(KeyAction.READING_SEND_TO_NOTE) -> consumed = model.sendToNote(surface = Analytics.ThemeSurface.KEY)
        asks(KeyAction.READING_SIMILAR_PASSAGES) &&
            (model.hasTextSelection || model.selectedAnnotation != null) ->
            consumed = model.findSimilar(source = Analytics.RelatedSource.KEY)
        asks(KeyAction.READING_BOOKMARK) -> {
            (items.getOrNull(listState.firstVisibleItemIndex))?.let(model::toggleBookmark)
            consumed = true
        }
        asks(KeyAction.READING_PAGE_DOWN) -> consumed = readyColumnScrollColumn(listState, keyScope, .9f)
        asks(KeyAction.READING_PAGE_UP) -> consumed = readyColumnScrollColumn(listState, keyScope, -.9f)
        asks(KeyAction.READING_LINE_DOWN) -> consumed = readyColumnScrollColumn(listState, keyScope, .12f)
        asks(KeyAction.READING_LINE_UP) -> consumed = readyColumnScrollColumn(listState, keyScope, -.12f)
        asks(KeyAction.READING_TOP) -> {
            listState.requestScrollToItem(0)
            consumed = true
        }
        asks(KeyAction.READING_BOTTOM) -> {
            // Index 0 is used for an empty list.
            listState.requestScrollToItem((items.size - 1).coerceAtLeast(0))
            consumed = true
        }
        asks(KeyAction.READING_HIGHLIGHT) && model.hasTextSelection -> {
            model.annotateSelection("highlight")
            consumed = true
        }
        asks(KeyAction.READING_UNDERLINE) && model.hasTextSelection -> {
            model.annotateSelection("underline")
            consumed = true
        }
        asks(KeyAction.READING_DELETE) -> {
            // Delete is consumed only when an annotation is selected.
            model.selectedAnnotationId?.let { id ->
                model.deleteAnnotation(id)
                consumed = true
            }
        }
    }
    // Records which binding handled the chord.
    if (consumed) usedAction?.let { KeyBindings.noteUsed(it, chord) }
    return consumed
}

// Ink tool keys, handled after the children passed on the chord.
private fun readyColumnAfterChildren(model: ReadingSurfaceModel, chord: Chord?): Boolean {
    // Checked after the children, so text fields keep these keys. Pen is checked before eraser,
    // and each toggles its tool and records the binding.
    if (KeyBindings.matches(KeyAction.READING_PEN, chord)) {
        model.inkEditor.toggle(ReadingInkEditor.Tool.PEN)
        KeyBindings.noteUsed(KeyAction.READING_PEN, chord)
        return true
    }
    if (KeyBindings.matches(KeyAction.READING_ERASER, chord)) {
        model.inkEditor.toggle(ReadingInkEditor.Tool.ERASER)
        KeyBindings.noteUsed(KeyAction.READING_ERASER, chord)
        return true
    }
    return false
}

/**
 * Plain accessors for the seen-reveal counter and the previously followed sentence.
 */
private fun followReadAloudSeenReveals(seenReveals: MutableIntState): Int = seenReveals.intValue

private fun followReadAloudSetSeenReveals(seenReveals: MutableIntState, value: Int) {
    seenReveals.intValue = value
}

private fun followReadAloudPrevious(previous: MutableState<ReadAloudSentence?>): ReadAloudSentence? =
    previous.value

private fun followReadAloudSetPrevious(previous: MutableState<ReadAloudSentence?>, value: ReadAloudSentence?) {
    previous.value = value
}

/**
 * The reading surface for the open paper. The model is recreated whenever [state] changes; its
 * work runs in this composition's scope, so it stops when the surface leaves.
 */
@Composable
fun ReadingSurface(
    state: ReaderState,
    onRevealSource: (Int) -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester = remember { FocusRequester() },
) {
    // remember(state) builds a new model when the ReaderState changes. The old model's disposal
    // effects in ReadyColumn then close its translation and stop its read-aloud.
    val scope = rememberCoroutineScope()
    val model = remember(state) { ReadingSurfaceModel(state, scope) }
    ReadingSurfaceContent(model, onRevealSource, modifier, focusRequester)
}

// Re-runs ReadingSurface with the same arguments when its scope recomposes.
@Composable
private fun readingSurfaceLambda1(
    state: ReaderState,
    onRevealSource: (Any?) -> Unit,
    modifier: Modifier,
    focusRequester: FocusRequester,
) {
    ReadingSurface(state, onRevealSource, modifier, focusRequester)
}

/** The reading pane body: a loading or failure placeholder, or the block column once ready.
 * Recomposing against the stable [model] — state and handler inputs land on its fields. */
@Composable
private fun ReadingSurfaceContent(
    model: ReadingSurfaceModel,
    onRevealSource: (Int) -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester,
): Unit = ReadingSurfaceContentBody(modifier, model.state, model, onRevealSource, focusRequester)

/** Fills the pane with the theme background and shows the content for the current reading status. */
@Composable
private fun ReadingSurfaceContentBody(
    modifier: Modifier,
    state: ReaderState,
    model: ReadingSurfaceModel,
    onRevealSource: (Int) -> Unit,
    focusRequester: FocusRequester,
) {
    // Ready shows the column, Failed shows the error text, and any other status shows the spinner
    // with the loading label.
    Box(modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        when (state.readingStatus) {
            ReaderState.ReadingStatus.Ready -> ReadyColumn(model, onRevealSource, focusRequester)
            ReaderState.ReadingStatus.Failed -> Text(
                Strings.get("reading.status.failed"),
                modifier = Modifier.align(Alignment.Center).padding(32.dp),
                color = MaterialTheme.colorScheme.error,
            )
            else -> Column(
                modifier = Modifier.align(Alignment.Center),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator()
                Text(
                    Strings.get("reading.status.loading"),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/** Hover over the reading column: resolves the citation marker under the pointer to a
 *  citation target, or clears the hover when there is none or a button is held. */
private fun citeHoverMove(
    model: ReadingSurfaceModel,
    citeAllowed: Boolean,
    geometry: ReadingColumnGeometry,
    citeHover: CitationHoverState,
    items: List<ReadingItem>,
    scope: AwaitPointerEventScope,
    event: PointerEvent,
) {
    // No target is looked up without a container or pointer position, while cards are not allowed,
    // or while any button is held. Calling over(null) then clears the hover.
    val coords = model.container
    val position = event.changes.firstOrNull()?.position
    val hit = if (coords == null || position == null || !citeAllowed ||
        event.buttons.areAnyPressed
    ) {
        null
    } else {
        geometry.charAt(coords, position)
    }
    // charAt gives the item index and character offset. The first citation whose marker range
    // contains that offset is used.
    val target = hit?.let { (itemIndex, offset) ->
        val item = items.getOrNull(itemIndex) ?: return@let null
        val citation = model.citationsIn(item).firstOrNull { offset in it.marker.range }
            ?: return@let null
        val markerRange = citation.marker.range
        // the box of the marker on the line holding the hovered character
        val rangeBox = geometry.rangeBoxOnLine(
            coords!!,
            itemIndex,
            markerRange.first,
            markerRange.last + 1,
            offset,
        )
        rangeBox?.let {
            // The key pairs the item id with the marker range, so moving within one marker yields
            // an equal key.
            CitationTarget(
                key = item.id to markerRange,
                label = citation.marker.text,
                entries = citation.entries,
                anchor = it,
            )
        }
    }
    // Called on every move, with a target or null.
    citeHover.over(target)
}

/** Clears the hovered citation target. */
private fun citeHoverClear(
    citeHover: CitationHoverState,
    scope: AwaitPointerEventScope,
    event: PointerEvent,
) {
    citeHover.over(null)
}

/** Dismisses the citation hover. */
private fun citeHoverDismiss(
    citeHover: CitationHoverState,
    scope: AwaitPointerEventScope,
    event: PointerEvent,
) {
    citeHover.dismiss()
}

/** Ctrl/Cmd + scroll zooms the reader, counted in whole notches and never more than
 *  three steps per event; the event's changes are consumed. */
private fun wheelZoom(
    wheel: WheelNotches,
    model: ReadingSurfaceModel,
    scope: AwaitPointerEventScope,
    event: PointerEvent,
) {
    // Only Ctrl or Cmd scrolling zooms. Other scrolls return without consuming, so the list
    // scrolls normally.
    if (!event.keyboardModifiers.isCtrlPressed &&
        !event.keyboardModifiers.isMetaPressed
    ) {
        return
    }
    val change = event.changes.firstOrNull() ?: return
    val notches = wheel.take(change.scrollDelta.y)
    // Negative notches, from scrolling up, enlarge the text and positive ones shrink it, capped at
    // three steps. Notches -5 give three larger steps, and 2 give two smaller.
    repeat(abs(notches).coerceAtMost(3)) { if (notches < 0) model.larger() else model.smaller() }
    event.changes.forEach { it.consume() }
}

/**
 * Rows are keyed by item id, so a row keeps its state when items are inserted or removed. Each row
 * receives its index with the full lists and maps.
 */
private fun LazyListScope.readingItems(
    items: List<ReadingItem>,
    model: ReadingSurfaceModel,
    geometry: ReadingColumnGeometry,
    markups: Map<Int, List<InlineMarkup>>,
    badges: Map<Int, List<StoredHighlight>>,
    onRevealSource: (Int) -> Unit,
    scale: Float,
    aiLabel: TranslationAILabel?,
) = itemsIndexed(items, key = { _, item -> item.id }) { index, item ->
    ReadingItemRow(index, items, model, geometry, markups, badges, onRevealSource, scale, aiLabel)
}

/** Shows the note draft panel for the reader state. */
@Composable
private fun NoteDraftSection(state: ReaderState) {
    NoteDraftPanel(state)
}

/** Jump from a reference entry to its block in the reading column. When no item holds the
 *  entry's block, the entry's source page is revealed instead. Otherwise the caret lands on
 *  the block's first occurrence of the entry's first 24 characters, or on the entry's
 *  recorded block offset when that prefix is not found. */
private fun revealReference(
    items: List<ReadingItem>,
    onRevealSource: (Int) -> Unit,
    state: ReaderState,
    keyScope: CoroutineScope,
    listState: LazyListState,
    geometry: ReadingColumnGeometry,
    model: ReadingSurfaceModel,
    entry: ReferenceListEntry,
) {
    // When the block is missing, only the source page is revealed and no jump origin is recorded.
    val target = items.indexOfFirst { it.sourceBlockId == entry.blockId }
    if (target < 0) {
        onRevealSource(entry.pageIndex)
        return
    }
    // Marks the jump origin before the column scrolls.
    state.noteJumpOrigin(true)
    val blockText = items[target].text.orEmpty()
    val nameAt = blockText.indexOf(entry.text.take(24))
    // Clamped to the block text. For example, a prefix found at 120 gives 120; with the prefix
    // missing, a recorded offset of 500 in a 300-character block gives 300.
    val offset = (if (nameAt >= 0) nameAt else entry.blockOffset).coerceIn(0, blockText.length)
    // The reveal runs on the key scope, so this function returns before the scroll finishes.
    keyScope.launch { SearchHitRevealer(target, offset, listState, geometry, model).reveal() }
}

/** No-op callback for a revealed hit. */
private fun ignoreRevealHit(offset: Long) = Unit
