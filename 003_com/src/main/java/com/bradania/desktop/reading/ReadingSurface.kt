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
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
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
import com.bradania.desktop.reader.NoteDraftPanel
import com.bradania.desktop.reader.ReaderContextMenu
import com.bradania.desktop.reader.ReaderState
import com.bradania.desktop.translation.TranslationPrefs
import com.bradania.desktop.translation.rememberTranslationAILabel
import com.bradania.desktop.ui.BradaniaTheme
import com.bradania.desktop.ui.ContextMenuHostState
import com.bradania.desktop.ui.ContextMenuPopup
import com.bradania.desktop.ui.TranslationSettingsDialog
import com.bradania.desktop.ui.contextMenuOpener
import com.bradania.desktop.ui.isAppDark
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.reading.ReadAloudSentence
import com.bradania.mendeley.translation.TranslationAILabel
import com.bradania.mendeley.annotations.StoredHighlight
import com.bradania.mendeley.ui.AppPrefs
import com.bradania.mendeley.ui.Appearance
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

private const val EDGE = 36f

/** Interval between settings polls. */
private const val SETTINGS_POLL_MILLIS = 2_000L

private const val FOLLOW_MARGIN = 24f

private const val MAX_NOTCHES_PER_EVENT = 3

/** Longest gap between clicks that still counts as a multi-click. */
private const val MULTI_CLICK_MS = 450L

/**
 * Pointer distance (px) within which a click still joins the previous one as a multi-click.
 */
private const val MULTI_CLICK_SLOP = 6f

/** Pointer travel (px) past which a press-drag stops being a click. */
private const val DRAG_SLOP = 3f

/** Debounce for persisting the reading position. */
private const val READING_RESUME_SAVE_DELAY_MS = 700L

/**
 * The page-reading surface for the open tab. The model is recreated whenever [state] changes.
 */
@Composable
fun ReadingSurface(
    state: ReaderState,
    onRevealSource: (Int) -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
) {
    val scope = rememberCoroutineScope()
    // Keyed on state: opening another ReaderState discards the old model and builds a fresh one,
    // while recompositions with the same state keep it. The scope is tied to this composition, so
    // work launched by the model is cancelled when the surface leaves.
    val model = remember(state) { ReadingSurfaceModel(state, scope) }
    ReadingSurfaceContent(model, onRevealSource, modifier, focusRequester)
}

/** Reading-surface content for a given model, themed by the reading appearance setting. */
@Composable
fun ReadingSurfaceContent(
    model: ReadingSurfaceModel,
    onRevealSource: (Int) -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
) {
    val state = model.state
    val readingAppearance = AppPrefs.readingAppearance
    // SYSTEM defers to the app-wide dark setting, so the reading surface can be forced light or
    // dark independently of the rest of the app.
    val dark = when (readingAppearance) { Appearance.LIGHT -> false; Appearance.DARK -> true; Appearance.SYSTEM -> isAppDark() }

    BradaniaTheme(dark) {
        ReadingSurfaceContentBody(modifier, state, model, onRevealSource, focusRequester)
    }
}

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
        launch { model.translationSession.restoreFromCache() }
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.mapNotNull { it.key as? String } }
            .collect(TranslationVisibilityCollector(model, s))
    }
    DisposableEffect(model) { readyColumnModelEffect(model, this) }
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
    DisposableEffect(model) { readyColumnReadAloudEffect(readAloud, this) }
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
                delay(SETTINGS_POLL_MILLIS)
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
            .collect(ResumePageCollector(s))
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
            .onFocusChanged { readyColumnFocusLost(readAloud, it) }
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
            // onKeyEvent is dispatched after the focused descendants have had the key; the find field and
            // the note card keep the letters typed into them.
            .onKeyEvent { keyEvent -> !findFocused.value && model.noteDraft == null && Chord.of(keyEvent)?.let { readyColumnAfterChildren(model, it) } == true }
            .mouseChords { chord ->
                readyColumnKeyHandler(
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
                .onGloballyPositioned { readyColumnContainerChanged(model, it) }
                .onPointerEvent(PointerEventType.Move) {
                    citeHoverPointer(model, citeAllowed, geometry, citeHoverState, items, this, it)
                }
                .onPointerEvent(PointerEventType.Exit) { citeHoverExit(citeHoverState, this, it) }
                .onPointerEvent(PointerEventType.Press, PointerEventPass.Initial) {
                    citeHoverDismiss(citeHoverState, this, it)
                }
                .contextMenuOpener(contextMenu, model.inkEditor.tool == null)
                .readingToolInput(model, geometry) { model.container }
                .columnSelection(model, geometry, listState, rootFocus) { model.container }
                .readingMarkerTrail({ model.marker.trail }, { inkColor }, markerWidthPx)
                .readingSweepBand { model.placement.band }
                // Wheel input is taken in the Initial pass, before the children see it.
                .onPointerEvent(PointerEventType.Scroll, PointerEventPass.Initial) {
                    wheelZoomPointer(wheel, model, this, it)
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
                readyColumnItems(items, model, geometry, markups, stickies, onRevealSource, scale, aiLabel)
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
            ReadingFormulaLaTeXDialog(model.formulaLaTeX, model)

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
                revealReferenceEntry(items, onRevealSource, s, keyScope, listState, geometry, model, entry)
            }

            ContextMenuPopup(contextMenu) { ReaderContextMenu.readingEntries(model) }
        }
    }
}

private fun Modifier.readingToolInput(
    model: ReadingSurfaceModel,
    geometry: ReadingColumnGeometry,
    container: () -> LayoutCoordinates?,
): Modifier =
    this.pointerInput(model, geometry) {
        awaitEachGesture {
            readingToolInput(model, container, geometry)
        }
    }

private fun Modifier.columnSelection(
    model: ReadingSurfaceModel,
    geometry: ReadingColumnGeometry,
    listState: LazyListState,
    focus: FocusRequester,
    container: () -> LayoutCoordinates?,
): Modifier =
    this.pointerInput(model, geometry) {
        val drag = AutoScroll()
        // These click counters outlive single gestures but reset when the model or geometry key
        // changes and pointerInput restarts.
        val lastDownTime = Ref.LongRef()
        val lastDownPosition = Ref.ObjectRef<Offset>().apply { element = Offset.Zero }
        val clicks = Ref.IntRef()
        columnSelectionGesture(drag, listState, container, geometry, clicks, lastDownTime, lastDownPosition, model, focus)
    }

@Composable
private fun FollowReadAloud(
    model: ReadingSurfaceModel,
    listState: LazyListState,
    geometry: ReadingColumnGeometry,
) {
    val readAloud = model.readAloud
    // This starts at the count present at first composition, so a reveal requested earlier is not
    // treated as new.
    val seenReveals = remember { mutableIntStateOf(readAloud.revealRequests) }
    val previous = remember { mutableStateOf<ReadAloudSentence?>(null) }
    val sentence = readAloud.current
    LaunchedEffect(sentence?.index, readAloud.revealRequests) {
        // Record the sentence before any early return, so the next run compares against the
        // sentence that was current here even when this run does not scroll.
        val before = previous.value
        previous.value = sentence
        val current = sentence ?: return@LaunchedEffect
        val revealChanged = readAloud.revealRequests != seenReveals.intValue
        seenReveals.intValue = readAloud.revealRequests
        // While the list is scrolling, only a fresh reveal request may move the view; the
        // playback cursor waits until the scroll settles.
        if (!revealChanged && listState.isScrollInProgress) return@LaunchedEffect
        val items = model.items
        val viewport = listState.layoutInfo.viewportSize.height.toFloat()
        // The bounds run top to bottom in viewport pixels, or are null when unmeasured. A bottom
        // within 24 px of the viewport edge counts as not fully visible.
        val bounds = sentenceBounds(current, items, geometry, model.container)
        // A sentence that is already fully visible needs no scrolling.
        if (bounds != null && bounds.first >= 0f && bounds.second <= viewport - FOLLOW_MARGIN) return@LaunchedEffect
        // Without an explicit reveal, follow playback only while the previous sentence was on
        // screen; a reader who scrolled elsewhere is left alone.
        if (!revealChanged) {
            // With no previous sentence, or one that cannot be measured, playback is not followed.
            val was = before?.let { sentenceBounds(it, items, geometry, model.container) } ?: return@LaunchedEffect
            // The previous sentence ended above the top or started below the viewport, so the
            // reader is looking elsewhere.
            if (was.second <= 0f || was.first >= viewport) return@LaunchedEffect
        }
        val first = current.spans.first()
        // A sentence whose first block is no longer in the items is not followed.
        val index = items.indexOfFirst { it.id == first.blockId }.takeIf { it >= 0 } ?: return@LaunchedEffect
        // When the sentence is not laid out yet, jump to its block and wait two frames so it
        // gets measured, then position by the measured geometry.
        if (bounds == null) {
            listState.requestScrollToItem(index)
            withFrameNanos { }
            withFrameNanos { }
        }
        val container = model.container ?: return@LaunchedEffect
        // For example, with a viewport of 800 and a top of 1000, the list scrolls by 800, leaving
        // the sentence at 200.
        val top = geometry.offsetTop(container, index, first.start) ?: return@LaunchedEffect
        // Bring the sentence to a quarter of the viewport height.
        listState.animateScrollBy(top - viewport * 0.25f)
    }
}

private fun sentenceBounds(
  sentence: ReadAloudSentence,
  items: List<ReadingItem>,
  geometry: ReadingColumnGeometry,
  container: LayoutCoordinates?,
): Pair<Float, Float>? {
  // Null whenever the container is unattached, the sentence has no spans, or either end block is
  // absent from items, so callers must tolerate no bounds.
  container ?: return null
  val first = sentence.spans.firstOrNull() ?: return null
  val last = sentence.spans.last()
  val firstIndex = items.indexOfFirst { it.id == first.blockId }.takeIf { it >= 0 } ?: return null
  val lastIndex = items.indexOfFirst { it.id == last.blockId }.takeIf { it >= 0 } ?: return null
  val top = geometry.offsetTop(container, firstIndex, first.start) ?: return null
  // A span's end is exclusive, so the last character sits at end - 1; coercing to start keeps an
  // empty span measuring its own start instead of the character before it.
  val bottom =
    geometry.offsetBottom(container, lastIndex, (last.end - 1).coerceAtLeast(last.start))
      ?: return null
  return top to bottom
}

/**
 * Moves [hit] into view with room around it. Scrolls only when the match would
 * otherwise sit at the very edge of the window; when the match line cannot be
 * measured, it settles for bringing the whole item into view.
 */
internal suspend fun revealHit(
  hit: ReadingSearchHit,
  listState: LazyListState,
  geometry: ReadingColumnGeometry,
  container: () -> LayoutCoordinates?,
) {
  // A hit outside the visible items has no measured line, so jump to its item first and wait a
  // frame before reading offsets.
  if (listState.layoutInfo.visibleItemsInfo.none { it.index == hit.itemIndex }) {
    listState.scrollToItem(hit.itemIndex)
    // Measurement is finished once this lands.
    withFrameNanos { }
  }
  val viewport = listState.layoutInfo.viewportSize.height
  val top =
    if (hit.inCaption) null
    else container()?.let { geometry.offsetTop(it, hit.itemIndex, hit.start) }
  if (top != null) {
    when {
      // Too close to the top or bottom edge: bring it down to a third of the viewport.
      top < 48f || top > viewport - 72f ->
        listState.scrollBy(top - viewport / 3f)
    }
  } else {
    val item = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == hit.itemIndex }
    // Caption hits and unmeasurable lines fall back to scrolling only when the item is clipped at
    // either edge or not laid out.
    if (item == null || item.offset < 0 || item.offset + item.size > viewport) {
      listState.scrollToItem(hit.itemIndex)
    }
  }
}

/**
 * Awaits the next pointer going down that nothing has consumed yet, skipping
 * events that carry no such press.
 */
internal suspend fun AwaitPointerEventScope.awaitUnconsumedButtonDown(): PointerInputChange {
  while (true) {
    awaitPointerEvent()
      .changes
      .firstOrNull { it.changedToDown() }
      ?.let { return it }
  }
}

// ── The reading column ───────────────────────────────────────────────────────────

private fun readyColumnBeforeChildrenAsks(
  chord: Chord,
  asked: Ref.ObjectRef<KeyAction>,
  action: KeyAction,
) =
  KeyBindings.matches(action, chord).also {
    if (it) {
      // Records the action only on a match, so asked keeps its previous value otherwise.
      asked.element = action
    }
  }

private fun readyColumnFindFocused(findFocused: MutableState<Boolean>) = findFocused.value

private fun setReadyColumnFindFocused(findFocused: MutableState<Boolean>, value: Boolean) {
  findFocused.value = value
}

private fun readyColumnScrollColumn(
  listState: LazyListState,
  keyScope: CoroutineScope,
  share: Float,
): Boolean {
  val viewport = listState.layoutInfo.viewportSize.height
  // The scroll runs in keyScope so the key handler returns at once; true reports the key as
  // handled before the animation finishes.
  keyScope.launch { listState.animateScrollBy(share * viewport) }
  return true
}

private fun readyColumnResumed(resumed: MutableState<Boolean>) = resumed.value

private fun setReadyColumnResumed(resumed: MutableState<Boolean>, value: Boolean) {
  resumed.value = value
}

// Handles the reading keys that must be seen before the column's children get the event.
// The action that matched is remembered in `asked` so its use can be noted once it was handled.
private fun readyColumnBeforeChildren(
    model: ReadingSurfaceModel,
    openFind: () -> Unit,
    readAloud: ReadingReadAloud,
    startReadAloud: () -> Unit,
    closeFind: () -> Unit,
    items: List<ReadingItem>,
    listState: LazyListState,
    findFocused: MutableState<Boolean>,
    keyScope: CoroutineScope,
    chord: Chord?,
): Boolean {
    val asked = Ref.ObjectRef<KeyAction>()
    val handled = when {
        chord == null -> false
        // While a note draft exists, every chord goes unhandled here, so the draft's own key
        // handling gets it first.
        model.noteDraft != null -> false
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_FIND) -> {
            openFind()
            true
        }
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_TEXT_LARGER) -> {
            model.larger()
            true
        }
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_TEXT_SMALLER) -> {
            model.smaller()
            true
        }
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_TEXT_RESET) -> {
            model.resetScale()
            true
        }
        // With search closed this yields false, so the chord moves on to later handlers instead of
        // being swallowed.
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_NEXT_MATCH) ->
            if (model.searchOpen) {
                model.stepSearch(1)
                true
            } else {
                false
            }
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_PREVIOUS_MATCH) ->
            if (model.searchOpen) {
                model.stepSearch(-1)
                true
            } else {
                false
            }
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_READ_ALOUD) ->
            if (readAloud.available) {
                startReadAloud()
                true
            } else {
                false
            }
        // Escape undoes one layer per press, in this order: the preview, then an armed ink tool,
        // then find, then read aloud, then the selection.
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_ESCAPE) -> when {
            model.preview != null -> {
                model.preview = null
                true
            }
            // While the find field has focus, Escape skips the ink tool and goes on to close find.
            model.inkEditor.tool != null && !findFocused.value -> {
                model.inkEditor.disarm()
                true
            }
            // With find open, Escape clears a selection first, unless the find field has focus.
            model.searchOpen && (findFocused.value || model.selection == null) -> {
                closeFind()
                true
            }
            // Read aloud is stopped only when nothing is selected. Otherwise the else branch
            // clears the selection.
            model.selection == null && model.selectedAnnotationId == null ->
                if (readAloud.isActive) {
                    readAloud.stop()
                    true
                } else {
                    false
                }
            else -> {
                model.clearSelection()
                true
            }
        }
        // While the find field has focus, the remaining keys are left to it.
        findFocused.value -> false
        // These branches pass on the model's own result, so a copy that does nothing leaves the
        // chord unhandled.
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_COPY) -> model.copy(false)
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_COPY_WITH_PAGE) ->
            model.copy(true, Analytics.Via.KEY)
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_COPY_WITH_CITATION) ->
            model.copyWithCitation(Analytics.Via.KEY)
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_SEND_TO_NOTE) ->
            model.sendToNote(Analytics.ThemeSurface.KEY)
        // Without a text selection or selected annotation the condition is false, and later
        // branches still get to test the same chord.
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_SIMILAR_PASSAGES) &&
            (model.hasTextSelection || model.selectedAnnotation != null) ->
            model.findSimilar(Analytics.RelatedSource.KEY)
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_BOOKMARK) -> {
            // This counts as handled even when no item sits at the first visible index, as can
            // happen with an empty list.
            items.getOrNull(listState.firstVisibleItemIndex)?.let { model.toggleBookmark(it) }
            true
        }
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_PAGE_DOWN) ->
            readyColumnScrollColumn(listState, keyScope, 0.9f)
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_PAGE_UP) ->
            readyColumnScrollColumn(listState, keyScope, -0.9f)
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_LINE_DOWN) ->
            readyColumnScrollColumn(listState, keyScope, 0.12f)
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_LINE_UP) ->
            readyColumnScrollColumn(listState, keyScope, -0.12f)
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_TOP) -> {
            listState.requestScrollToItem(0)
            true
        }
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_BOTTOM) -> {
            // On an empty list this gives 0, not -1.
            listState.requestScrollToItem((items.size - 1).coerceAtLeast(0))
            true
        }
        // With no text selection, later branches still get to test this chord.
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_HIGHLIGHT) && model.hasTextSelection -> {
            model.annotateSelection("highlight")
            true
        }
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_UNDERLINE) && model.hasTextSelection -> {
            model.annotateSelection("underline")
            true
        }
        // Delete applies only to a selected annotation. Otherwise the chord stays unhandled.
        readyColumnBeforeChildrenAsks(chord, asked, KeyAction.READING_DELETE) -> {
            val selectedAnnotationId = model.selectedAnnotationId
            if (selectedAnnotationId != null) {
                model.deleteAnnotation(selectedAnnotationId)
                true
            } else {
                false
            }
        }
        else -> false
    }
    // Use is noted only for chords that were acted on. A match that returned false is not
    // recorded.
    if (handled) {
        asked.element?.let { KeyBindings.noteUsed(it, chord) }
    }
    return handled
}

// Handles the ink tool keys once the column's children had their chance at the event.
private fun readyColumnAfterChildren(model: ReadingSurfaceModel, chord: Chord): Boolean =
    if (KeyBindings.matches(KeyAction.READING_PEN, chord)) {
        // Pressing the same key again toggles the tool off.
        model.inkEditor.toggle(ReadingInkEditor.Tool.PEN)
        KeyBindings.noteUsed(KeyAction.READING_PEN, chord)
        true
    } else if (KeyBindings.matches(KeyAction.READING_ERASER, chord)) {
        model.inkEditor.toggle(ReadingInkEditor.Tool.ERASER)
        KeyBindings.noteUsed(KeyAction.READING_ERASER, chord)
        true
    } else {
        false
    }

// Picks the ready column, the failure message or the loading indicator from the reading status.
@Composable
private fun ReadingSurfaceContentBody(
    modifier: Modifier,
    state: ReaderState,
    model: ReadingSurfaceModel,
    onRevealSource: (Int) -> Unit,
    focusRequester: FocusRequester?,
) {
    Box(
        modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopStart,
    ) {
        // Any status other than Ready or Failed falls to the loading branch, so a new status shows
        // the spinner until it gets its own case.
        when (state.readingStatus) {
            // Only this branch builds the ready column, so the model and read-aloud disposal
            // effects run when the status leaves Ready, not just when the whole surface goes away.
            ReaderState.ReadingStatus.Ready -> ReadyColumn(model, onRevealSource, focusRequester)
            ReaderState.ReadingStatus.Failed ->
                Text(
                    text = Strings.get("reading.status.failed"),
                    modifier = Modifier.align(Alignment.Center).padding(32.dp),
                    color = MaterialTheme.colorScheme.error,
                )
            else ->
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator()
                    Text(Strings.get("reading.status.loading"), style = MaterialTheme.typography.bodySmall)
                }
        }
    }
}

// Releases the model when the ready column leaves the composition.
private fun readyColumnModelEffect(model: ReadingSurfaceModel, disposableEffect: DisposableEffectScope): DisposableEffectResult =
    TranslationShareDisposer(model)

// Releases the read-aloud engine when the ready column leaves the composition.
private fun readyColumnReadAloudEffect(readAloud: ReadingReadAloud, disposableEffect: DisposableEffectScope): DisposableEffectResult =
    ReadAloudDisposer(readAloud)

// Tells read-aloud once focus has left the surface.
private fun readyColumnFocusLost(readAloud: ReadingReadAloud, it: FocusState) {
    // Only a full loss of focus stops read-aloud; focus moving between children of the surface
    // keeps hasFocus true and leaves it playing.
    if (!it.hasFocus) readAloud.focusLeft()
}

// Offers the chord to the before-children handlers first, then to the after-children ones.
private fun readyColumnKeyHandler(
    model: ReadingSurfaceModel,
    openFind: () -> Unit,
    readAloud: ReadingReadAloud,
    startReadAloud: () -> Unit,
    closeFind: () -> Unit,
    items: List<ReadingItem>,
    listState: LazyListState,
    findFocused: MutableState<Boolean>,
    keyScope: CoroutineScope,
    chord: Chord,
): Boolean = readyColumnBeforeChildren(model, openFind, readAloud, startReadAloud,
    closeFind, items, listState, findFocused, keyScope, chord) || readyColumnAfterChildren(model, chord)

/**
 * Keeps the find-field focus flag current so key handling can tell whether a chord was typed into
 * the find field.
 */
private fun readyColumnFindFocusChanged(findFocused: MutableState<Boolean>, it: Boolean) {
    setReadyColumnFindFocused(findFocused, it)
}

/**
 * Hands the model fresh layout coordinates on every placement change, so positions it computes
 * track the current container.
 */
private fun readyColumnContainerChanged(model: ReadingSurfaceModel, it: LayoutCoordinates) {
    model.container = it
}

// Pointer handlers for citation hover and wheel zoom, the lazy item list builder,
// the note draft panel, and the logic that reveals a reference entry in the column.

// ----- Citation hover ----------------------------------------------------------------------

// Hovering over a citation marker (with no button pressed) shows its target; anything else clears it.
private fun citeHoverPointer(
    model: ReadingSurfaceModel,
    citeAllowed: Boolean,
    geometry: ReadingColumnGeometry,
    citeHover: CitationHoverState,
    items: List<ReadingItem>,
    s: AwaitPointerEventScope,
    e: PointerEvent,
) {
    val container = model.container
    val pos = e.changes.firstOrNull()?.position
    // Hit-testing is skipped while any button is pressed, so a drag-select never pops a citation
    // preview.
    val hit = if (container != null && pos != null && citeAllowed &&
        !e.buttons.areAnyPressed) geometry.charAt(container, pos) else null
    val target = if (hit == null) null else {
        val (idx, charIdx) = hit
        items.getOrNull(idx)?.let { item ->
            model.citationsIn(item)
                .firstOrNull { charIdx in it.marker.range }
                ?.let { found ->
                    geometry.rangeBoxOnLine(container!!, idx, found.marker.range.first,
                        found.marker.range.last + 1, charIdx)?.let { bounds ->
                        CitationTarget(item.id to found.marker.range, found.marker.text, found.entries, bounds)
                    }
                }
        }
    }
    citeHover.over(target)
}

private fun citeHoverExit(
    citeHover: CitationHoverState,
    s: AwaitPointerEventScope,
    e: PointerEvent,
) {
    citeHover.over(null)
}

// Ends any in-flight citation hover.
private fun citeHoverDismiss(
    citeHover: CitationHoverState,
    s: AwaitPointerEventScope,
    e: PointerEvent,
) {
    citeHover.dismiss()
}

// ----- Cmd/Ctrl + wheel zoom ---------------------------------------------------------------

// At most three zoom steps per event; the event's changes are consumed.
private fun wheelZoomPointer(
    wheel: WheelNotches,
    model: ReadingSurfaceModel,
    s: AwaitPointerEventScope,
    e: PointerEvent,
) {
    if (!e.keyboardModifiers.isCtrlPressed && !e.keyboardModifiers.isMetaPressed) return
    val change = e.changes.firstOrNull() ?: return
    // Wheel deltas are turned into whole notches by the shared accumulator, so small trackpad
    // deltas may yield zero steps until they add up.
    val notches = wheel.take(change.scrollDelta.y)
    repeat(abs(notches).coerceAtMost(MAX_NOTCHES_PER_EVENT)) {
        // Scrolling up (negative notches) zooms in; a burst of 7 notches still applies only 3
        // steps.
        if (notches < 0) model.larger() else model.smaller()
    }
    // Consuming the changes keeps the list from also scrolling on the same wheel event; events
    // without Ctrl or Meta return earlier and are left for the list.
    e.changes.forEach { it.consume() }
}

private fun LazyListScope.readyColumnItems(
    items: List<ReadingItem>,
    model: ReadingSurfaceModel,
    geometry: ReadingColumnGeometry,
    markups: Map<Int, List<InlineMarkup>>,
    stickies: Map<Int, List<StoredHighlight>>,
    onRevealSource: (Int) -> Unit,
    scale: Float,
    aiLabel: TranslationAILabel?,
) {
    // Items are keyed by id so rows keep their state when the list changes.
    itemsIndexed(items, key = { _, item -> item.id }) { index, _ ->
        ReadingItemRow(index, items, model, geometry, markups, stickies, onRevealSource, scale, aiLabel)
    }
}

// Inline note draft surface rendered inside the single column.
@Composable
private fun readyColumnNotePanel(state: ReaderState) {
    NoteDraftPanel(state)
}

// Reveals a reference entry: scrolls the column to the block holding it, or falls back to
// paging to the cited page when that block isn't among [items].
private fun revealReferenceEntry(
    items: List<ReadingItem>,
    onRevealSource: (Int) -> Unit,
    state: ReaderState,
    keyScope: CoroutineScope,
    listState: LazyListState,
    geometry: ReadingColumnGeometry,
    model: ReadingSurfaceModel,
    entry: ReferenceListEntry,
) {
    val idx = items.indexOfFirst { it.sourceBlockId == entry.blockId }
    // The block isn't in this column, so fall back to paging by the entry's page index.
    if (idx < 0) {
        onRevealSource(entry.pageIndex)
    } else {
        // Offer "back" to where the jump started.
        state.noteJumpOrigin(true)
        // Arrive at the entry's text within the block, located by its first 24 characters;
        // otherwise fall back to the entry's block offset.
        val blk = items[idx].text.orEmpty()
        // A 24-character prefix is matched rather than the whole entry text, since the block may
        // split or reflow the entry; indexOf on an empty prefix returns 0, so an empty entry lands
        // at the block start.
        val at = blk.indexOf(entry.text.take(24))
            .let { if (it >= 0) it else entry.blockOffset.coerceIn(0, blk.length) }
        keyScope.launch { listState.revealSearchHit(idx, at, geometry, model) }
    }
}

// No-op callback used when revealing a hit.
@Suppress("UNUSED_PARAMETER")
private fun onRevealHit(hit: Long) {}
