package com.bradania.desktop.reading

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.focusable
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

import com.bradania.desktop.ai.OwnKeyHold
import com.bradania.desktop.ai.OwnKeyApprovalDialog
import com.bradania.desktop.cite.CitationCardPopup
import com.bradania.desktop.keys.Chord
import com.bradania.desktop.keys.KeyAction
import com.bradania.desktop.keys.KeyBindings
import com.bradania.desktop.keys.mouseChords
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.platform.WindowsSettings
import com.bradania.desktop.reader.ReaderContextMenu
import com.bradania.desktop.reader.ReaderState
import com.bradania.desktop.translation.rememberTranslationAILabel
import com.bradania.desktop.translation.TranslationPrefs
import com.bradania.desktop.ui.ContextMenuHostState
import com.bradania.desktop.ui.ContextMenuPopup
import com.bradania.desktop.ui.contextMenuOpener
import com.bradania.desktop.ui.TranslationSettingsDialog
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.ui.AppPrefs

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * The reading column: one LazyColumn of reading items with its header, find bar,
 * read-aloud bar, selection and note overlays, and the effects that keep translation,
 * ink, search, reveals and the resume position in step with the current items.
 */
@Composable
private fun ReadyColumn(
    model: ReadingSurfaceModel,
    onRevealSource: (index: Int) -> Unit,
    focusRequester: FocusRequester?,
) {
    val s = model.state
    val items = s.readingItems
    val sources = s.readingSources
    val listState = s.readingListState
    val geometry = model.geometry
    val focus = remember { FocusRequester() }
    val rootFocus = focusRequester ?: focus
    val findFocus = remember { FocusRequester() }
    val findFocused = remember { mutableStateOf(false) }
    val annotations = s.shownHighlights
    val keyScope = rememberCoroutineScope()
    val wheel = remember { WheelNotches() }
    // Translation runs only when the reader toggle is on, the document is paid for or
    // free, and the gate allows it.
    val translationFacts = ReadingTranslationGate.facts()
    val translationPrefetch = ReadingTranslationGate.prefetchesOpenDocument(
        translationFacts.tier,
        translationFacts.ownKey,
    )
    val paid = BillingStore.entitlements.isUnlocked || Paywall.isFreeSurface(s.paper)
    val translating = ReadingTranslationGate.allows(TranslationPrefs.readingOn, paid, translationFacts)
    val translationTarget = translationFacts.language
    LaunchedEffect(items, translating, translationTarget) {
        // The session is retargeted before the blocks are set, so the new items are translated
        // into the current language; a null language leaves the session's target as it is.
        translationTarget?.let(model.translationSession::retarget)
        model.translation.setBlocks(items)
        if (translating) model.bindTranslationCache()
        if (!translating) model.translationShareClosed()
        model.translation.enabled = translating
        if (!translating) {
            // Closing the session and releasing its own-key hold happen together, so turning
            // translation off never keeps the hold alive.
            model.translationSession.close()
            OwnKeyHold.release(model.translationSession)
        } else {
            model.translationShareOpened()
        }
    }
    // While translation is on, follow the keys of the visible items.
    LaunchedEffect(model.translation.enabled, translationPrefetch) {
        model.translationSession.prefetchOpenDocument = translationPrefetch
        // Only the prefetch flag is updated while translation is off; the warmup and the
        // visible-key watch start only once it is enabled, and a change of either key cancels
        // both.
        if (!model.translation.enabled) return@LaunchedEffect
        launch { readyColumnTranslationWarmup(model, s) }
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.mapNotNull { it.key as? String } }
            .collect { keys -> onVisibleTranslationKeys(model, s, keys) }
    }
    DisposableEffect(model) { readyColumnModelEffect(model) }
    // Inline markups per item index (items without any are left out) and the sticky
    // owners, both from the shown highlights.
    val markups = remember(items, sources, annotations) {
        // Keyed by item index, so the map must be rebuilt whenever items, sources or highlights
        // change, which the remember keys ensure.
        items.mapIndexedNotNull { index, item ->
            val marks = ReadingAnnotationMap.inlineMarkups(
                item,
                sources[item.sourceBlockId],
                annotations,
            )
            if (marks.isNotEmpty()) index to marks else null
        }.toMap()
    }
    val stickies = remember(items, sources, annotations) {
        ReadingAnnotationMap.stickyOwners(items, sources, annotations)
    }
    // Marker trail width in px and the marker colour from the selected palette entry.
    val markerWidthPx = with(LocalDensity.current) { ReadingMarker.WIDTH.toPx() }
    // The palette index is clamped, so an out-of-range stored index falls back to the first or
    // last entry instead of throwing.
    val inkColor = ReaderState.PALETTE[
        model.paletteIndex.coerceIn(0, ReaderState.PALETTE.lastIndex),
    ].let { (red, green, blue) -> Color(red, green, blue) }
    LaunchedEffect(model) { model.loadBookmarks() }
    LaunchedEffect(model) { model.watchSidecars() }
    val readAloud = model.readAloud
    DisposableEffect(model) { readAloudEffect(readAloud) }
    // A fresh item list voids the read-aloud position.
    LaunchedEffect(items) { readAloud.stop() }
    // On Windows, re-check the system text size and the screen reader every two seconds.
    if (DesktopPlatform.os == DesktopPlatform.Os.WINDOWS) {
        LaunchedEffect(model) {
            // The loop ends only when the effect is cancelled, when the model changes or the
            // column leaves composition.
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
        s.inkVersion,
        s.ink.revision,
        model.inkReloads,
        s.inkHidden,
    ) {
        model.ink.refresh(
            if (s.inkHidden) null else s.ink.doc,
            items,
        )
    }
    // Re-run the search on a new item list, and drop an annotation selection the shown
    // highlights no longer carry.
    LaunchedEffect(items) { model.refreshSearch() }
    LaunchedEffect(annotations) {
        model.selectedAnnotationId?.let { id ->
            if (annotations.none { it.id == id }) model.clearSelection()
        }
    }

    // --- Resume -------------------------------------------------------------------------
    val documentId = s.paper.documentId
    // Keyed on the document id, so opening another document resets the flag and gives that
    // document one resume attempt of its own.
    var resumed by remember(documentId) { mutableStateOf(false) }
    LaunchedEffect(items) {
        // Resume happens at most once per document; later item lists must not pull the reader back
        // to the saved page.
        if (resumed) return@LaunchedEffect
        if (items.isEmpty()) return@LaunchedEffect
        val saved = AppPrefs.readingResumePage(s.paper.documentId) ?: run {
            // No saved page: the column stays at its top and resume ends.
            resumed = true
            return@LaunchedEffect
        }
        // A pending scroll request or reveal wins over the resume.
        if (model.scrollRequest != null || s.readingReveal != null) {
            resumed = true
            return@LaunchedEffect
        }
        // A column the reader has already moved is left where it is.
        if (listState.firstVisibleItemIndex != 0 || listState.firstVisibleItemScrollOffset != 0) {
            resumed = true
            return@LaunchedEffect
        }
        // No anchor for the saved page yet: a later item list tries again.
        val index = readingAnchorIndex(saved, items) ?: return@LaunchedEffect
        resumed = true
        // Index 0 is already the top of the column, so no scroll is issued for it.
        if (index > 0) listState.scrollToItem(index)
    }
    // Report the source page of the first visible item whenever it changes.
    LaunchedEffect(items, documentId) {
        if (items.isEmpty()) return@LaunchedEffect
        // getOrNull covers a first visible index that is past the end of a shorter item list; the
        // page is then null, and null is passed on like any other change.
        snapshotFlow { items.getOrNull(listState.firstVisibleItemIndex)?.sourcePage }
            .distinctUntilChanged()
            .collect { page -> saveReadingPosition(s, page) }
    }

    // --- Search scroll ------------------------------------------------------------------
    LaunchedEffect(model.scrollRequest) {
        model.scrollRequest?.let {
            // The request is cleared before the scroll suspends, so the same index is not scrolled
            // to twice if this effect restarts.
            model.scrollRequest = null
            listState.scrollToItem(it)
        }
    }
    LaunchedEffect(model.searchReveal) {
        // Without a current hit there is nothing to reveal, so a searchReveal change with no hit
        // does nothing.
        val hit = model.currentHit ?: return@LaunchedEffect
        revealHit(hit, listState, geometry) { model.container }
    }
    // --- Reveal channel -----------------------------------------------------------------
    // Scrolls a requested block or page into view, selects its annotation if any, and
    // flashes the requested range.
    LaunchedEffect(s.readingReveal) {
        val req = s.readingReveal ?: return@LaunchedEffect
        // The request is consumed before the item lookup, so a request that matches no item is
        // still dropped and is not retried on the next item list.
        s.consumeReadingReveal(req)
        // The named block (or its caption), else the first item whose source page
        // reaches `req.page + 1`.
        val index = req.blockId?.let { id ->
            items.indexOfFirst { it.sourceBlockId == id || it.captionBlockId == id }.takeIf { it >= 0 }
        } ?: items.indexOfFirst { it.sourcePage >= req.page + 1 }.takeIf { it >= 0 }
            ?: return@LaunchedEffect
        // Clamping both ends to the item's text length keeps a stale or oversized range from
        // indexing past the text; an item with no text gives a length of 0, so start and end both
        // land on 0.
        val textLength = items[index].text?.length ?: 0
        val start = req.range?.first?.coerceIn(0, textLength) ?: 0
        // The range is inclusive, so its end is last + 1; clamping from start means end is never
        // below start. With text of length 10 and range 3..20, start is 3 and end is 10.
        val end = req.range?.let { (it.last + 1).coerceIn(start, textLength) } ?: textLength
        // The scroll targets a one-character hit at start, so the reveal brings the range's first
        // character into view however long the range is.
        revealHit(ReadingSearchHit(index, start, start + 1), listState, geometry) { model.container }
        req.annotationId?.let { model.selectAnnotation(it) }
        // An empty range (end equal to start) flashes from start to the end of the text instead of
        // flashing nothing.
        model.flash(ReadingSearchHit(index, start, if (end > start) end else textLength))
    }

    val openFind = remember(model) {
        {
            model.openSearch()
        }
    }
    val startReadAloud = remember(readAloud, listState, model) {
        { readAloud.toggle(listState.firstVisibleItemIndex, model.selection) }
    }
    val closeFind = remember(model, rootFocus) {
        {
            model.closeSearch()
            // Asking for focus can throw when the requester is not attached; runCatching keeps
            // closing the find bar from failing because of that.
            runCatching { rootFocus.requestFocus() }
            Unit
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .onFocusChanged { readAloudFocusChanged(readAloud, it) }
            .focusRequester(rootFocus)
            .focusable()
            .onPreviewKeyEvent { keyEvent ->
                if (
                    keyEvent.type == KeyEventType.KeyDown &&
                    !KeyBindings.matches(KeyAction.READING_READ_ALOUD, Chord.of(keyEvent))
                ) {
                    readAloud.keyPressed()
                }
                readyColumnBeforeChildren(
                    model,
                    openFind,
                    readAloud,
                    startReadAloud,
                    closeFind,
                    items,
                    listState,
                    findFocused,
                    keyScope,
                    Chord.of(keyEvent),
                )
            }
            // onKeyEvent is dispatched after the focused descendants have had the key.
            .onKeyEvent { keyEvent -> readyColumnAfterChildren(model, Chord.of(keyEvent)) }
            .mouseChords { chord ->
                readyColumnMouseChord(
                    model, openFind, readAloud, startReadAloud, closeFind, items,
                    listState, findFocused, keyScope, chord,
                )
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ReadingHeader(
            model,
            remember(model, closeFind, openFind) {
                {
                    if (model.searchOpen) closeFind() else openFind()
                }
            },
            remember(readAloud, startReadAloud) {
                {
                    if (readAloud.isActive) readAloud.stop() else startReadAloud()
                }
            },
        )
        ReadingInkBar(model)
        if (model.searchOpen) {
            ReadingFindBar(
                model,
                findFocus,
                remember { { focused: Boolean -> findFocused.value = focused } },
                closeFind,
            )
        }
        if (readAloud.isActive) {
            ReadAloudBar(readAloud)
        }
        readAloud.notice?.let { ReadAloudNotice(it) }
        model.marker.notice?.let { ReadAloudNotice(it) }
        val contextMenu = remember { ContextMenuHostState() }
        // Citation cards are shown only where the model allows them and no context menu
        // is open.
        val citeHoverState = model.citationHover
        val citeAllowed = model.citationCardAllowed && !contextMenu.isOpen
        LaunchedEffect(citeAllowed, listState.isScrollInProgress, model.scale) {
            // The card is also dismissed when the scale changes, because that key restarts the
            // effect, but only if hovering is disallowed or a scroll is in progress at that
            // moment.
            if (!citeAllowed || listState.isScrollInProgress) citeHoverState.dismiss()
        }
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .onGloballyPositioned { readyColumnPositioned(model, it) }
                .onPointerEvent(PointerEventType.Move) {
                    citationHoverMove(model, citeAllowed, geometry, citeHoverState, items, it)
                }
                .onPointerEvent(PointerEventType.Exit) { citationHoverExit(citeHoverState, it) }
                .onPointerEvent(PointerEventType.Press, PointerEventPass.Initial) {
                    citationHoverPress(citeHoverState, it)
                }
                .contextMenuOpener(contextMenu, model.inkEditor.tool == null)
                .readingToolInput(model, geometry) { model.container }
                .columnSelection(model, geometry, listState, rootFocus) { model.container }
                .readingMarkerTrail({ model.marker.trail }, { inkColor }, markerWidthPx)
                .readingSweepBand { model.placement.band }
                // Wheel input is taken in the Initial pass, before the children see it.
                .onPointerEvent(PointerEventType.Scroll, PointerEventPass.Initial) {
                    wheelNotchScroll(wheel, model, it)
                },
            // Centres the column; the scrollbar sits at the Box's CenterEnd.
            contentAlignment = Alignment.TopCenter,
        ) {
            val scale = model.scale
            val aiLabel = rememberTranslationAILabel()
            // The column widens with the scale but never narrows below its scale-1 width: scale
            // 1.5 gives 720 * 1.5 + 80 = 1160 dp, and any scale below 1 gives 800 dp.
            val maxWidth = 720f * scale.coerceAtLeast(1f) + 80f
            LazyColumn(
                modifier = Modifier.widthIn(max = maxWidth.dp).fillMaxWidth().fillMaxHeight(),
                state = listState,
                contentPadding = PaddingValues(top = 12.dp, bottom = 120.dp),
            ) {
                readingColumnItems(items, model, geometry, markups, stickies, onRevealSource, scale, aiLabel)
            }
            VerticalScrollbar(
                adapter = rememberScrollbarAdapter(listState),
                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight()
                    .padding(vertical = 2.dp),
            )

            ReadingSelectionBar(
                model,
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(start = 16.dp, end = 16.dp, bottom = 20.dp),
            )

            model.noteDraft?.let { draft ->
                ReadingNoteEditor(
                    model,
                    draft,
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(start = 16.dp, end = 16.dp, bottom = 76.dp),
                )
            }

            model.preview?.let { preview ->
                ReadingFigurePreview(model, preview, onRevealSource)
            }

            if (model.translationSheet) {
                TranslationSettingsDialog(
                    remember(model) { { model.translationSheet = false } },
                )
            }

            OwnKeyApprovalDialog(
                model.translationSession,
                s.paper.documentId,
                model::translationOverview,
            )

            // The sticky note editor opens in a focusable popup just right of the placed icon.
            val sticky = s.stickyDraft
            val stickyPos = model.placement.stickyAt
            if (sticky != null && stickyPos != null) {
                Popup(
                    offset = IntOffset(
                        x = stickyPos.x.toInt() + 12,
                        y = stickyPos.y.toInt(),
                    ),
                    onDismissRequest = { s.cancelStickyNote() },
                    properties = PopupProperties(focusable = true),
                ) {
                    StickyNoteContent(s)
                }
            }
            // Once the draft is gone its placement is cleared, so a later draft does not open at
            // the old spot.
            LaunchedEffect(sticky) { if (sticky == null) model.placement.stickyAt = null }

            // Leaving the select tool disarms the marker and the ink editor.
            val tool = s.tool
            LaunchedEffect(tool) {
                // The current tool is read at run time, so a change back to SELECT does nothing;
                // any other tool disarms both.
                if (s.tool != ReaderState.Tool.SELECT) {
                    model.marker.disarm()
                    model.inkEditor.disarm()
                }
            }

            CitationCardPopup(citeHoverState) { entry ->
                openCitationEntry(items, onRevealSource, s, keyScope, listState, geometry, model, entry)
            }

            ContextMenuPopup(contextMenu) { ReaderContextMenu.readingEntries(model) }
        }
    }
}
