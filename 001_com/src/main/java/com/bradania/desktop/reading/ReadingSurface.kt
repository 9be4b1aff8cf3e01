/*
 * Builds the reading column for an open document and drives everything that happens in it.
 * ReadingSurfaceContent shows a spinner, a failure message or, once the reader state is ready,
 * ReadyColumn. ReadyColumn ties a LazyColumn of reading items to a ReadingSurfaceModel and runs
 * effects for translation, ink, search, bookmarks, read-aloud and the saved reading position. Key
 * events go to a preview handler before the children and to a second handler after them, and mouse
 * chords reuse the preview handler. The scroll helpers (revealHit, FollowReadAloud,
 * sentenceBounds) measure text through ReadingColumnGeometry against the container coordinates
 * that onGloballyPositioned stores on the model; until those exist they fall back to whole-item
 * scrolls or do nothing.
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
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
import com.bradania.desktop.reader.ReaderTranslationExport
import com.bradania.desktop.translation.TranslationPrefs
import com.bradania.desktop.translation.rememberTranslationAILabel
import com.bradania.desktop.ui.ContextMenuHostState
import com.bradania.desktop.ui.ContextMenuPopup
import com.bradania.desktop.ui.TranslationSettingsDialog
import com.bradania.desktop.ui.contextMenuOpener
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.reading.ReadAloudSentence
import com.bradania.desktop.reading.ReadingItem
import com.bradania.mendeley.translation.SlideDeckLines
import com.bradania.mendeley.translation.TranslationAILabel
import com.bradania.mendeley.ui.AppPrefs
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Lays out the ready column and owns its side effects. Several effects are keyed on `items`, so
 * they run again whenever the block list instance changes, not only when its content changes. A
 * focus requester passed in by the caller becomes the column's root; otherwise a remembered local
 * one is used.
 */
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
  // The column always has a requester to attach with focusRequester(root), and closeFind returns
  // focus to it after the find bar closes.
  val root = focusRequester ?: ownFocus
  val findFocus = remember { FocusRequester() }
  val findFocused = remember { mutableStateOf(false) }

  // Land glyph addresses for the highlights once blocks exist, and again
  // whenever the highlight set or the sources change.
  val readingHighlights = state.readingHighlights
  LaunchedEffect(state.annotations.highlights, sources) {
    state.landGlyphAddresses(sources)
  }

  // Scope for work started from key and mouse commands.
  val keyScope = rememberCoroutineScope()
  // Remembered so one accumulator serves every wheel event over the column across recompositions.
  val wheel = remember { WheelNotches() }

  // Open-document translation: re-derive the block snapshot when the blocks,
  // the on/off switch or the target language change.
  val translationFacts = ReadingTranslationGate.facts()
  // Prefetch of the whole open document depends only on the tier and own-key facts. It is pushed
  // to the session below, whether or not translation is on.
  val translationPrefetch = ReadingTranslationGate.prefetchesOpenDocument(
    translationFacts.tier, translationFacts.ownKey)
  // Translation counts as paid when the entitlement is unlocked or the paper is free to use.
  // ReadingTranslationGate.allows then combines this with the reading preference and the facts.
  val translationPaid =
    BillingStore.entitlements.isUnlocked || Paywall.isFreeToUse(state.paper)
  val translationOn = ReadingTranslationGate.allows(
    TranslationPrefs.readingOn, translationPaid, translationFacts)
  val translationLanguage = translationFacts.language
  // Order matters here. The session is retargeted to the language first, then the blocks are set,
  // and the cache is bound before `enabled` flips on. Turning translation off marks the share
  // closed, disables it, closes the session and releases its own-key hold. Turning it on marks the
  // share opened after `enabled` is set.
  LaunchedEffect(items, translationOn, translationLanguage) {
    translationFacts.language?.let { model.translationSession.retarget(it) }
    model.translation.setBlocks(
      items,
      SlideDeckLines.forFile(state.paper.file, items) { state.readingSources },
    )
    if (translationOn) model.bindTranslationCache()
    if (!translationOn) model.translationShareClosed()
    model.translation.enabled = translationOn
    if (!translationOn) { model.translationSession.close(); OwnKeyHold.release(model.translationSession) }
    else model.translationShareOpened()
  }
  // Runs again when `enabled` or the prefetch choice changes. The cache prefetch runs in a child
  // coroutine, while this one collects the visible row keys until the effect restarts. The keys
  // are the rows' sourceBlockId values, and keys that are not Strings are dropped. Every change in
  // the visible set asks for those blocks to be translated first.
  LaunchedEffect(model.translation.enabled, translationPrefetch) {
    model.translationSession.setPrefetchOpenDocument(translationPrefetch)
    if (!model.translation.enabled) return@LaunchedEffect
    launch { model.prefetchTranslationCache(state.readingSources) }
    snapshotFlow { listState.layoutInfo.visibleItemsInfo.mapNotNull { it.key as? String } }
      .collect { model.translatePriorityBlocks(it, state.readingSources) }
  }

  // Closing the model is tied to this composable leaving, or to the model instance being replaced.
  DisposableEffect(model) { onDispose { model.close() } }

  // Renderer inputs, derived once and re-derived only when their source changes.
  val inlineMarkups = remember(items, sources, readingHighlights) {
    items.mapIndexedNotNull { index, item ->
      val markups = ReadingAnnotationMap.inlineMarkups(
        item, sources[item.sourceBlockId], readingHighlights)
      if (markups.isNotEmpty()) index to markups else null
    }.toMap()
  }
  // Keyed by sourceBlockId, and read the same way when each row is built.
  val stickyOwners = remember(items, sources, readingHighlights) {
    ReadingAnnotationMap.stickyOwners(items, sources, readingHighlights)
  }

  // Converts the marker width from dp to pixels at the current density, because the trail modifier
  // draws in pixels.
  val markerWidthPx = with(androidx.compose.ui.platform.LocalDensity.current) {
    ReadingMarker.WIDTH.toPx()
  }
  // The palette index is clamped into range, so -1 picks the first colour and anything past the
  // end picks the last.
  val (r, g, b) = ReaderState.PALETTE[model.paletteIndex.coerceIn(0, ReaderState.PALETTE.lastIndex)]
  val markerColor = Color(r, g, b)

  // Load the bookmarks and watch the sidecars for this model.
  LaunchedEffect(model) { model.loadBookmarks() }
  LaunchedEffect(model) { model.watchSidecars() }

  // Read-aloud teardown and, on Windows, a two-second poll of the OS text
  // size and screen reader state.
  val readAloud = model.readAloud
  // Read-aloud stops when the column leaves composition. It also stops when the block list
  // changes, so it never keeps reading against blocks that have been replaced.
  DisposableEffect(model) {
    onDispose { readAloud.stop() }
  }
  LaunchedEffect(items) { readAloud.stop() }
  if (DesktopPlatform.os == DesktopPlatform.Os.WINDOWS) {
    // Polls until the model changes or the column leaves composition. The delay is where the loop
    // can be cancelled.
    LaunchedEffect(model) {
      while (true) {
        model.refreshSystemTextSize()
        readAloud.updateScreenReader(WindowsSettings.screenReaderRunning())
        delay(2_000)
      }
    }
  }
  FollowReadAloud(model, listState, geometry)

  // Re-derive the composited ink layer whenever the blocks or any ink input changes.
  LaunchedEffect(
    arrayOf(
      items,
      state.inkVersion,
      state.ink.revision,
      model.inkReloads,
      state.inkHidden,
    )
  ) {
    // When ink is hidden, null is passed so the refresh composites no ink.
    model.ink.refresh(if (state.inkHidden) null else state.ink, items, model.sources)
  }

  // Rebuild the search index when the blocks change.
  LaunchedEffect(items) { model.refreshSearch() }

  // A highlight that leaves the collection deselects with it.
  LaunchedEffect(readingHighlights) {
    // A null selection is left alone. A selected id that no longer matches any highlight clears
    // the selection.
    val selected = model.selectedAnnotationId
    if (selected != null && readingHighlights.none { h -> h.id == selected }) model.clearSelection()
  }

  // Resume the saved reading page once per document, unless another jump is
  // pending or the viewport has already moved.
  var resumed by remember(state.paper.documentId) { mutableStateOf(false) }
  LaunchedEffect(items) {
    // No items yet means the effect returns without setting the flag, so it tries again when
    // blocks arrive.
    if (resumed || items.isEmpty()) return@LaunchedEffect
    val saved = AppPrefs.readingResumePage(state.paper.documentId) ?: run {
      resumed = true
      return@LaunchedEffect
    }
    // A pending programmatic jump or an external reveal takes precedence, and the saved page is
    // dropped.
    if (model.scrollRequest != null || state.readingReveal != null) {
      resumed = true
      return@LaunchedEffect
    }
    // The list counts as untouched only at item 0 with a zero offset. Any scroll the reader has
    // already made is kept.
    val untouched = listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0
    if (!untouched) {
      resumed = true
      return@LaunchedEffect
    }
    // If no item anchors the saved page, the flag stays unset, so the next change to `items` tries
    // again.
    val index = readingAnchorIndex(saved, items) ?: return@LaunchedEffect
    resumed = true
    // Index 0 is already in view, so no scroll is needed.
    if (index > 0) listState.scrollToItem(index)
  }

  // Record the page of the first visible block as the viewport moves.
  LaunchedEffect(items, state.paper.documentId) {
    if (items.isEmpty()) return@LaunchedEffect
    // Stores the source page of the first visible row. distinctUntilChanged writes only when the
    // page changes. A null page, when the index has no item, is not written.
    snapshotFlow { items.getOrNull(listState.firstVisibleItemIndex)?.sourcePage }
      .distinctUntilChanged()
      .collect { page ->
        if (page != null) AppPrefs.setReadingResumePage(state.paper.documentId, page)
      }
  }

  // A requested jump: programmatic scroll to the block index, else the
  // current search hit.
  LaunchedEffect(model.scrollRequest) {
    // The request is cleared before scrolling. The effect then restarts with null and does
    // nothing, and a later request for the same index still triggers because the key changed from
    // null.
    model.scrollRequest?.let { index ->
      model.scrollRequest = null
      listState.scrollToItem(index)
    }
  }
  LaunchedEffect(model.searchReveal) {
    // Keyed on the reveal counter. The current hit is read when the effect runs.
    model.currentHit?.let { hit -> revealHit(hit, listState, geometry) { model.container } }
  }
  // A reveal request from another surface: consume it, scroll to the target
  // and flash the cited range.
  LaunchedEffect(state.readingReveal) {
    val reveal = state.readingReveal ?: return@LaunchedEffect
    // The reveal is consumed first, so the same request is not handled twice.
    state.consumeReadingReveal(reveal)
    // Scroll by block identity where the address names one, falling back to
    // the first block of the cited page.
    val index = reveal.blockId?.let { id ->
      items.indexOfFirst { it.sourceBlockId == id || it.captionBlockId == id }.takeIf { it >= 0 }
    } ?: items.indexOfFirst { it.sourcePage >= reveal.page + 1 }.takeIf { it >= 0 }
      ?: return@LaunchedEffect
    // Clamp the flash span to the found block's length; an empty clamp falls
    // back to the block's full extent.
    val block = items[index]
    // Worked example with a 10-character block: a null range flashes 0..10. A range of 3..6 gives
    // start 3 and end 7. A reversed range of 4..2 gives end 4, which is not past start, so the
    // flash covers 4..10.
    val length = block.text?.length ?: 0
    val start = reveal.range?.first?.coerceIn(0, length) ?: 0
    val end = reveal.range?.let { (it.last + 1).coerceIn(start, length) } ?: length
    // Scrolls using a one-character hit at the span start, so positioning depends only on where
    // the span begins.
    revealHit(ReadingSearchHit(index, start, start + 1), listState, geometry) { model.container }
    // The annotation is selected only after the scroll finishes.
    reveal.annotationId?.let { model.selectAnnotation(it) }
    model.flash(ReadingSearchHit(
      index,
      start,
      if (end > start) end else length,
    ))
  }

  val openFind: () -> Unit = { model.openSearch() }
  val startReadAloud: () -> Unit = {
    readAloud.toggle(listState.firstVisibleItemIndex, model.selection)
  }
  // The focus request is wrapped in runCatching so that a failure does not escape the find bar's
  // close handler.
  val closeFind: () -> Unit = {
    model.closeSearch()
    runCatching { root.requestFocus() }
  }
  // Modifier order sets the key path. Preview handlers see a key before the focused children do,
  // and onKeyEvent gets only what the children left unhandled.
  Column(
    modifier = Modifier
      .fillMaxSize()
      .onFocusChanged { focus -> readAloud.onFocusChanged(focus.hasFocus) }
      .focusRequester(root)
      .focusable()
      // Reading commands see a key before the children; what they leave is
      // offered again after the children.
      .onPreviewKeyEvent { event ->
        if (event.type == KeyEventType.KeyDown &&
          !KeyBindings.matches(KeyAction.READING_READ_ALOUD, Chord.of(event))) {
          // Any key press other than the read-aloud chord is reported to read-aloud before the
          // command handler runs, including keys that no command then handles.
          readAloud.keyPressed()
        }
        readyColumnBeforeChildren(
          model, openFind, readAloud, startReadAloud, closeFind,
          items, listState, findFocused, keyScope, Chord.of(event),
        )
      }
      .onKeyEvent { event -> readyColumnAfterChildren(model, Chord.of(event)) }
      .mouseChords { chord ->
        readyColumnBeforeChildren(
          model, openFind, readAloud, startReadAloud, closeFind,
          items, listState, findFocused, keyScope, chord,
        )
      },
  ) {
    // Header buttons toggle the find bar and read-aloud, while keys and chords go through the
    // handlers above.
    val toggleFind: () -> Unit = {
      if (model.searchOpen) closeFind() else openFind()
    }
    val toggleReadAloud: () -> Unit = {
      if (readAloud.isActive) readAloud.stop() else startReadAloud()
    }
    ReadingHeader(model, toggleFind, toggleReadAloud, onRevealSource)
    ReadingInkBar(model)
    if (model.searchOpen) {
      ReadingFindBar(model, findFocus, { focused -> findFocused.value = focused }, closeFind)
    }
    if (readAloud.isActive) ReadAloudBar(readAloud)
    readAloud.notice?.let { ReadAloudNotice(it) }
    model.marker.notice?.let { ReadAloudNotice(it) }
    // While this surface's context menu is open, citation cards and sentence links are not
    // allowed.
    val surfaceMenu = remember { ContextMenuHostState() }
    val citeHover = model.citationHover
    val citeAllowed = model.citationCardAllowed && !surfaceMenu.isOpen
    val sentenceLink = rememberDesktopReadingSentenceLink(
      items = items,
      translation = model.translation,
      listState = listState,
    )
    // A background luminance under 0.5 counts as dark and is passed to the sentence link as
    // useMint.
    val sentenceLinkDark =
      MaterialTheme.colorScheme.background.luminance() < 0.5f
    // rememberUpdatedState lets the pointer lambdas installed below read the latest flag and item
    // list without reinstalling the modifiers.
    val sentenceLinkAllowed = rememberUpdatedState(
      citeAllowed && !model.marker.armed && state.tool == ReaderState.Tool.SELECT,
    )
    val sentenceLinkItems = rememberUpdatedState(items)
    // Scrolling, or losing permission, dismisses the hover. The effect also runs again on zoom,
    // but a zoom alone does not dismiss anything.
    LaunchedEffect(citeAllowed, listState.isScrollInProgress, model.scale) {
      if (!citeAllowed || listState.isScrollInProgress) citeHover.dismiss()
    }
    // The container coordinates stored here are what every geometry lookup and reveal measures
    // against.
    Box(
      modifier = Modifier.weight(1f).fillMaxWidth()
        .onGloballyPositioned { model.placement.container = it }
        .onPointerEvent(PointerEventType.Move) { event ->
          if (!citeAllowed || model.marker.armed) return@onPointerEvent
          // Only the first pointer change is tested. A geometry miss, an out-of-range item or an
          // empty reference list leaves the hover unchanged.
          geometry.at(event.changes.first().position)
            ?.let { items.getOrNull(it.itemIndex)?.references }
            ?.takeIf(List<*>::isNotEmpty)
            ?.let(citeHover::consider)
        }
        .onPointerEvent(PointerEventType.Exit) { citeHover.dismiss() }
        .onPointerEvent(PointerEventType.Press, PointerEventPass.Initial) { citeHover.dismiss() }
        .contextMenuOpener(surfaceMenu, model.inkEditor.tool == null)
        .readingToolInput(model, geometry) { model.container }
        .columnSelection(model, geometry, listState, root) {
          model.container
        }
        .readingMarkerTrail({ model.marker.trail }, { markerColor }, markerWidthPx)
        .readingSweepBand { model.placement.band }
        .desktopReadingSentenceLink(
          controller = sentenceLink,
          geometry = geometry,
          container = { model.container },
          items = { sentenceLinkItems.value },
          allowed = { sentenceLinkAllowed.value },
          onCommit = { a, b -> model.endPosition(sentenceLinkItems.value, a, b) },
          useMint = { sentenceLinkDark },
        )
        // Wheel gestures over the column go through the notch accumulator
        // before the list sees them.
        .onPointerEvent(PointerEventType.Scroll, PointerEventPass.Initial) { event ->
          wheel.onScroll(event, model)
        },
      contentAlignment = Alignment.TopCenter,
    ) {
      // Cap the column width at 720 dp per scale step, floored at the
      // baseline scale, plus 80 dp.
      val scale = model.scale
      val aiLabel = rememberTranslationAILabel()
      // For example, scale 1.5 gives 1080 dp and a maximum row width of 1160 dp. Scale 0.8 is
      // floored to 1, giving 720 dp and a maximum of 800 dp.
      val readingWidth = 720.dp * scale.coerceAtLeast(1f)
      LazyColumn(
        modifier = Modifier
          .widthIn(max = readingWidth + 80.dp)
          .fillMaxWidth()
          .fillMaxHeight(),
        state = listState,
        contentPadding = PaddingValues(top = 12.dp, bottom = 120.dp),
      ) {
        // Compose requires keys to be unique within the list, so two items with the same
        // sourceBlockId cannot both be shown. These keys are also what the translation collector
        // reads back from the visible items.
        itemsIndexed(items, key = { _, item -> item.sourceBlockId }) { index, item ->
          ReadingRow(
            item = item,
            index = index,
            model = model,
            geometry = geometry,
            inlineMarkups = inlineMarkups[index] ?: emptyList(),
            sticky = stickyOwners[item.sourceBlockId],
            onRevealSource = onRevealSource,
            scaleFactor = scale,
            aiLabel = aiLabel,
            sentenceLink = sentenceLink,
          )
        }
      }
      VerticalScrollbar(
        rememberScrollbarAdapter(listState),
        modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(vertical = 2.dp),
      )
      HiddenAnnotationsBanner(state, modifier = Modifier.align(Alignment.TopCenter))
      ReadingSelectionBar(model, modifier = Modifier.align(Alignment.BottomCenter).padding(start = 16.dp, end = 16.dp, bottom = 20.dp))
      // Sits 76 dp above the bottom, above the selection bar's 20 dp inset.
      model.noteDraft?.let { draft ->
        ReadingNoteEditor(
          model,
          draft,
          Modifier.align(Alignment.BottomCenter).padding(start = 16.dp, end = 16.dp, bottom = 76.dp),
        )
      }
      model.preview?.let { preview ->
        ReadingFigurePreview(
          model,
          preview,
          onRevealSource,
        )
      }
      ReadingFormulaLaTeXDialog(model.formulaLaTeX, model)
      if (model.translationSheet) {
        TranslationSettingsDialog(
          onDismiss = { model.translationSheet = false },
        )
      }
      OwnKeyApprovalDialog(
        session = model.translationSession,
        documentId = state.paper.documentId,
        openSettings = model::translationOverview,
      )
      val stickyDraft = state.stickyDraft
      val stickyAt = model.placement.stickyAt
      // The popup shows only when both a draft and its placement exist, 12 px to the right of the
      // placement point.
      if (stickyDraft != null && stickyAt != null) {
        // A sticky note draft opens beside where it was placed; dismissing
        // cancels the draft.
        Popup(
          offset = IntOffset(
            stickyAt.x.toInt() + 12,
            stickyAt.y.toInt(),
          ),
          onDismissRequest = state::cancelStickyNote,
          properties = PopupProperties(focusable = true),
        ) {
          StudyNoteEditor(state)
        }
      }
      // Once the draft is gone, its placement is cleared, so the next draft needs a fresh
      // placement.
      LaunchedEffect(stickyDraft) {
        if (stickyDraft == null) model.placement.stickyAt = null
      }
      // Leaving SELECT disarms the marker and the ink editor.
      LaunchedEffect(state.tool) {
        if (state.tool != ReaderState.Tool.SELECT) {
          model.marker.disarm()
          model.inkEditor.disarm()
        }
      }
      CitationCardPopup(citeHover) { entry ->
        when (entry) {
          is ReferenceListEntry.Known -> {
            // A known entry with no matching sourceRefId in the column does nothing.
            val index = items.indexOfFirst { item -> item.sourceRefId == entry.id }
            if (index >= 0) {
              keyScope.launch {
                revealHit(ReadingSearchHit(index, 0, 1), listState, geometry) { model.container }
                model.selectBlock(items[index])
              }
            }
          }
          is ReferenceListEntry.OtherDocument -> {
            // An entry from another document is passed on as an external reveal of its locator.
            state.revealFromExternalCommand(entry.citation.locator)
          }
        }
      }
      ContextMenuPopup(surfaceMenu) { ReaderContextMenu.readingEntries(model) }
    }
  }
}

/**
 * The pointer block restarts when the model or geometry changes. awaitEachGesture hands every
 * gesture to readingToolGestures and waits for all pointers to lift before starting the next. The
 * container is passed as a lambda so the coordinates are read when the gesture runs.
 */
private fun Modifier.readingToolInput(
    model: ReadingSurfaceModel,
    geometry: ReadingColumnGeometry,
    container: () -> LayoutCoordinates?,
): Modifier =
    pointerInput(model, geometry) {
        awaitEachGesture {
            readingToolGestures(model = model, container = container, geometry = geometry)
        }
    }

/**
 * The click-tracking holders are created once per pointerInput block, so they last across gestures
 * but reset when the model or geometry changes. The last down position is kept as an Offset packed
 * into a Long, starting at Offset.Zero. coroutineScope keeps any work launched by the gesture loop
 * inside this pointer block's lifetime.
 */
private fun Modifier.columnSelection(
    model: ReadingSurfaceModel,
    geometry: ReadingColumnGeometry,
    listState: LazyListState,
    focus: FocusRequester,
    container: () -> LayoutCoordinates?,
): Modifier =
    pointerInput(model, geometry) {
        val drag = AutoScroll()
        val lastDownTime = Ref.LongRef()
        val lastDownPosition = Ref.LongRef().apply { element = Offset.Zero.packedValue }
        val clicks = Ref.IntRef()
        coroutineScope {
            columnSelectionGestures(
                scope = this@pointerInput,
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
 * Keeps the spoken sentence in view. seenReveals starts at the current request count, so requests
 * made before this composed are not treated as new. An explicit reveal request always scrolls,
 * while the ordinary sentence advance scrolls only if the reader is not scrolling and the previous
 * sentence was still at least partly on screen.
 */
@Composable
private fun FollowReadAloud(
    model: ReadingSurfaceModel,
    listState: LazyListState,
    geometry: ReadingColumnGeometry,
) {
    val readAloud = model.readAloud
    val seenReveals = remember { mutableIntStateOf(readAloud.revealRequests) }
    val sentence = readAloud.current
    // The sentence followed on the previous run. If it was already off screen,
    // the reader has scrolled away and is not pulled back.
    var previous by remember { mutableStateOf<ReadAloudSentence?>(null) }
    LaunchedEffect(sentence?.index, readAloud.revealRequests) {
        val before = previous
        // previous is updated before the null check, so it becomes null when reading stops.
        previous = sentence
        sentence ?: return@LaunchedEffect
        val revealChanged = readAloud.revealRequests != seenReveals.intValue
        seenReveals.intValue = readAloud.revealRequests
        // A normal advance is skipped while the user is scrolling, but an explicit reveal goes
        // ahead.
        if (!revealChanged && listState.isScrollInProgress) return@LaunchedEffect
        val items = model.items
        val height = listState.layoutInfo.viewportSize.height.toFloat()
        val bounds = sentenceBounds(sentence, items, geometry, model.container)
        // The sentence counts as fully visible when its top is at or below 0 and its bottom is at
        // least 24 px above the viewport bottom. With a 600 px viewport, the bottom must be at or
        // above 576.
        if (bounds != null && bounds.first >= 0f && bounds.second <= height - 24f) {
            return@LaunchedEffect
        }
        if (!revealChanged) {
            val sentenceBefore = before ?: return@LaunchedEffect
            val oldBounds = sentenceBounds(sentenceBefore, items, geometry, model.container)
                ?: return@LaunchedEffect
            // The old sentence lying wholly above or below the viewport means the reader has
            // scrolled away, so the view is not pulled back.
            if (oldBounds.second <= 0f || oldBounds.first >= height) return@LaunchedEffect
        }
        val span = sentence.spans.first()
        val index = items.indexOfFirst { it.id == span.blockId }
        if (index < 0) return@LaunchedEffect
        // Bounds are null when the rows are not laid out. The list jumps to the item and waits two
        // frames so geometry can measure the span before the fine scroll.
        if (bounds == null) {
            listState.requestScrollToItem(index)
            withFrameNanos {}
            withFrameNanos {}
        }
        val root = model.container ?: return@LaunchedEffect
        val top = geometry.offsetTop(root, index, span.start) ?: return@LaunchedEffect
        // Puts the span's top a quarter of the way down. For example, height 800 and top 1000
        // scrolls by 800, leaving the top at 200.
        listState.animateScrollBy(top - height * 0.25f)
    }
}

/**
 * Pixel bounds of a sentence relative to [container] — top of its first span to
 * bottom of its last — or null when any part of it can't be located or measured.
 */
private fun sentenceBounds(
    sentence: ReadAloudSentence,
    items: List<ReadingItem>,
    geometry: ReadingColumnGeometry,
    container: LayoutCoordinates?,
): Pair<Float, Float>? {
    if (container == null) return null
    val first = sentence.spans.firstOrNull() ?: return null
    // Read only after firstOrNull succeeded, so the list is known to be non-empty.
    val last = sentence.spans.last()
    val firstItem = items.indexOfFirst { it.id == first.blockId }
    if (firstItem < 0) return null
    val lastItem = items.indexOfFirst { it.id == last.blockId }
    if (lastItem < 0) return null
    val top = geometry.offsetTop(container, firstItem, first.start) ?: return null
    // The last character is end - 1, kept at or after start, so an empty span at 5..5 measures
    // character 5.
    val bottom =
        geometry.offsetBottom(container, lastItem, (last.end - 1).coerceAtLeast(last.start))
            ?: return null
    return top to bottom
}

/**
 * Bring a found-in-document hit into view: scroll to its item when it isn't
 * visible and wait a frame, then, if the hit sits near an edge, fine-scroll so
 * it lands about a third down the viewport. Caption and float-text hits are not
 * measured; only their item is revealed.
 */
private suspend fun revealHit(
    hit: ReadingSearchHit,
    listState: LazyListState,
    geometry: ReadingColumnGeometry,
    container: () -> LayoutCoordinates?,
) {
    // The item is scrolled in only when it is not among the visible rows, then one frame passes so
    // its layout can be measured.
    if (listState.layoutInfo.visibleItemsInfo.none { it.index == hit.itemIndex }) {
        listState.scrollToItem(hit.itemIndex)
        withFrameNanos { }
    }
    val viewport = listState.layoutInfo.viewportSize.height.toFloat()
    // Caption and float-text hits have no text offset to measure.
    val measurable = !hit.inCaption && !hit.inFloatText
    val y = if (measurable) container()?.let { geometry.offsetTop(it, hit.itemIndex, hit.start) } else null
    // Worked example with a 900 px viewport: y = 30 is under 48, so the list scrolls by 30 - 300 =
    // -270, landing the hit at 300. y = 850 is past 828, so it scrolls by 550. y = 400 causes no
    // scroll.
    if (y != null && (y < 48f || y > viewport - 72f)) {
        listState.scrollBy(y - viewport / 3f)
    } else if (y == null) {
        // Unmeasurable: scroll to the item only when it isn't visible or
        // overhangs the viewport.
        val info = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == hit.itemIndex }
        // An unmeasurable hit re-anchors its row only when the row is missing, starts above the
        // viewport or runs past its bottom.
        if (info == null || info.offset < 0 || info.offset + info.size > viewport) {
            listState.scrollToItem(hit.itemIndex)
        }
    }
}

/** Suspend until a pointer event carries a change that went down without being
 *  consumed, and return that change. */
private suspend fun AwaitPointerEventScope.awaitUnconsumedButtonDown(): PointerInputChange {
    // Events without a press are discarded, and the first pressing change in an event is returned.
    while (true) {
        val event = awaitPointerEvent()
        val press = event.changes.firstOrNull { it.changedToDown() }
        if (press != null) return press
    }
}

@Composable
fun ReadingSurface(
    state: ReaderState,
    onRevealSource: (ReadingItem) -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester = remember { FocusRequester() },
) {
    // One model per reader state, kept across recompositions.
    val model = remember(state) { ReadingSurfaceModel(state) }

    // Expose the live translation to the reader while this surface is shown.
    DisposableEffect(model) {
        val live = ReaderTranslationExport.Live(model.translation, model.translationSession)
        state.readingTranslationLive = live
        onDispose {
            if (state.readingTranslationLive === live) state.readingTranslationLive = null
        }
    }
}

@Composable
private fun ReadyColumn(
    model: ReadingSurfaceModel,
    selection: Selection,
    findDeep: MutableState<Boolean>,
    searching: Boolean,
    searchSaying: String,
    copyHint: String?,
    typeset: Typeset?,
    items: List<ReadingItem>,
    listState: LazyListState,
    readingDocument: ReadingDocument?,
    ocrAllowance: Int,
    readAloud: ReadingReadAloud,
    sentences: List<ReadAloudSentence>,
    readAloudSentenceOf: IntArray?,
    annotations: List<ReadingAnnotationStore.Annotation>,
    annotationsRevision: Int,
    noteEditPassage: String?,
    noteEditExisting: String,
    pendingDeleteId: String?,
    readingMark: String?,
    chord: Chord?,
    readerState: ReaderState,
    findRequest: Int,
    onFeedback: (String) -> Unit,
) {
    val keyScope = rememberCoroutineScope()
    var findFocused by remember { mutableStateOf(false) }
    var resumed by remember { mutableStateOf(false) }

    // Scrolls the column by the given share of the viewport height.
    fun scrollColumn(share: Float): Boolean {
        val step = listState.layoutInfo.viewportSize.height * share
        keyScope.launch { listState.animateScrollBy(step) }
        return true
    }

    fun beforeChildren(chord: Chord?): Boolean {
        if (chord == null) return false
        var asked: KeyAction? = null

        // Records the last matching action, so only a handled command is reported as used below.
        fun asks(action: KeyAction): Boolean {
            if (!KeyBindings.matches(action, chord)) return false
            asked = action
            return true
        }

        // Branches are tested in order and the first true one wins, so a chord bound to two
        // actions runs the earlier one. An open note draft blocks every command. A guarded branch
        // whose guard fails lets the chord fall through to later branches.
        val handled = when {
            model.noteDraft != null -> false
            asks(KeyAction.READING_FIND) -> { openFind(); true }
            asks(KeyAction.READING_TEXT_LARGER) -> { model.larger(); true }
            asks(KeyAction.READING_TEXT_SMALLER) -> { model.smaller(); true }
            asks(KeyAction.READING_TEXT_RESET) -> { model.resetScale(); true }
            asks(KeyAction.READING_NEXT_MATCH) -> {
                if (!model.searchOpen) false else { model.stepSearch(1); true }
            }
            asks(KeyAction.READING_PREVIOUS_MATCH) -> {
                if (!model.searchOpen) false else { model.stepSearch(-1); true }
            }
            asks(KeyAction.READING_READ_ALOUD) -> {
                if (!readAloud.available) false else { startReadAloud(); true }
            }
            // Escape undoes one thing at a time, in this order: the figure preview, an armed ink
            // tool (unless the find field has focus), the find bar (when it has focus or nothing
            // is selected), then read-aloud when nothing is selected. Otherwise it clears the
            // selection.
            asks(KeyAction.READING_ESCAPE) -> when {
                model.preview != null -> { model.preview = null; true }
                model.inkEditor.tool != null && !findFocused -> { model.inkEditor.disarm(); true }
                model.searchOpen && (findFocused || model.selection == null) -> { closeFind(); true }
                model.selection == null && model.selectedAnnotationId == null -> {
                    if (!readAloud.isActive) false else { readAloud.stop(); true }
                }
                else -> { model.clearSelection(); true }
            }
            // While the find field has focus, the commands below (copy, scroll, annotate, delete)
            // are not run and the keys stay with the field.
            findFocused -> false
            asks(KeyAction.READING_COPY) -> model.copy(false)
            asks(KeyAction.READING_COPY_WITH_PAGE) -> model.copy(true, Analytics.Via.KEY)
            asks(KeyAction.READING_COPY_WITH_CITATION) -> model.copyWithCitation(Analytics.Via.KEY)
            asks(KeyAction.READING_SEND_TO_NOTE) -> model.sendToNote(Analytics.ThemeSurface.KEY)
            asks(KeyAction.READING_SIMILAR_PASSAGES) &&
                (model.hasTextSelection || model.selectedAnnotation != null) ->
                model.findSimilar(Analytics.RelatedSource.KEY)
            asks(KeyAction.READING_BOOKMARK) -> {
                items.getOrNull(listState.firstVisibleItemIndex)?.let { model.toggleBookmark(it) }
                true
            }
            asks(KeyAction.READING_PAGE_DOWN) -> scrollColumn(0.9f)
            asks(KeyAction.READING_PAGE_UP) -> scrollColumn(-0.9f)
            asks(KeyAction.READING_LINE_DOWN) -> scrollColumn(0.12f)
            asks(KeyAction.READING_LINE_UP) -> scrollColumn(-0.12f)
            asks(KeyAction.READING_TOP) -> { listState.requestScrollToItem(0); true }
            // On an empty list, the index is held at 0.
            asks(KeyAction.READING_BOTTOM) -> {
                listState.requestScrollToItem((items.size - 1).coerceAtLeast(0)); true
            }
            asks(KeyAction.READING_HIGHLIGHT) && model.hasTextSelection -> {
                model.annotateSelection("highlight"); true
            }
            asks(KeyAction.READING_UNDERLINE) && model.hasTextSelection -> {
                model.annotateSelection("underline"); true
            }
            // Delete applies only to a selected annotation; with none, the chord is not handled.
            asks(KeyAction.READING_DELETE) -> model.selectedAnnotationId?.let {
                model.deleteAnnotation(it)
                true
            } ?: false
            else -> false
        }
        // Usage is recorded only for a chord that was actually handled.
        if (handled) asked?.let { KeyBindings.noteUsed(it, chord) }
        return handled
    }

    // Pen and eraser are checked only after the children, so a focused child that consumes the
    // chord keeps it.
    fun afterChildren(chord: Chord): Boolean = when {
        KeyBindings.matches(KeyAction.READING_PEN, chord) -> {
            model.inkEditor.toggle(ReadingInkEditor.Tool.PEN)
            KeyBindings.noteUsed(KeyAction.READING_PEN, chord)
            true
        }
        KeyBindings.matches(KeyAction.READING_ERASER, chord) -> {
            model.inkEditor.toggle(ReadingInkEditor.Tool.ERASER)
            KeyBindings.noteUsed(KeyAction.READING_ERASER, chord)
            true
        }
        else -> false
    }
}

@Composable
private fun FollowReadAloud(
    readAloud: ReadingReadAloud,
    listState: LazyListState,
) {
    var seenReveals by remember { mutableIntStateOf(0) }
    var previous by remember { mutableStateOf<ReadAloudSentence?>(null) }
}

/**
 * Chooses what the surface shows from the reading status: the ready column, a failure message, or
 * a loading spinner for any other status.
 */
@Composable
public fun ReadingSurfaceContent(
    model: ReadingSurfaceModel,
    onRevealSource: (Int) -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester,
) {
    val state = model.state
    Box(modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        when (state.readingStatus) {
            ReaderState.ReadingStatus.Ready -> ReadyColumn(model, onRevealSource, focusRequester)
            ReaderState.ReadingStatus.Failed ->
                Text(
                    text = Strings["reading.status.failed"],
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.align(Alignment.Center).padding(32.dp),
                )
            else ->
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator()
                    Text(text = Strings["reading.status.loading"], style = MaterialTheme.typography.bodySmall)
                }
        }
    }
}

/** Points the citation hover at the marker under the pointer, or clears it when there is none. */
private fun AwaitPointerEventScope.hoverCitationAt(
    model: ReadingSurfaceModel,
    citeAllowed: Boolean,
    geometry: ReadingColumnGeometry,
    citeHover: CitationHoverState,
    snapshot: List<ReadingItem>,
    event: PointerEvent,
) {
    val coords = model.container
    val position = event.changes.firstOrNull()?.position
    val pressed = event.buttons.areAnyPressed
    // No lookup is made while a button is held, so dragging never opens a card. A missing
    // container, a missing pointer position or no permission also clears the hover.
    val hit = when {
        coords == null || position == null || !citeAllowed || pressed -> null
        else -> geometry.charAt(coords, position)
    }
    // The hit gives an item index and a character offset, and the citation is the one whose marker
    // range contains that offset.
    val over = hit?.let { (line, click) ->
        val item = snapshot.getOrNull(line) ?: return@let null
        val citation = model.citationsIn(item).find { it.marker.range.contains(click) }
            ?: return@let null
        // Anchor under only this citation's rendered sub-range.
        val bounds = geometry.rangeBoxOnLine(
            coords!!,
            line,
            citation.marker.range.first,
            citation.marker.range.last + 1,
            click,
        ) ?: return@let null
        CitationTarget(
            citation = item.id to citation.marker.range,
            markerText = citation.marker.text,
            entries = citation.entries,
            bounds = bounds,
        )
    }
    // Passing null clears the hover when nothing is under the pointer.
    citeHover.over(over)
}

/** The pointer left the column: nothing is hovered any more. */
private fun AwaitPointerEventScope.leaveCitationHover(
    citeHover: CitationHoverState,
    event: PointerEvent,
) {
    citeHover.over(null)
}

/** Dismisses the citation popover. */
private fun AwaitPointerEventScope.dismissCitationHover(
    citeHover: CitationHoverState,
    event: PointerEvent,
) {
    citeHover.dismiss()
}

/** Whether a citation marker covers character [click] of item [line]. */
private fun hasCitationAt(
    snapshot: State<List<ReadingItem>>,
    model: ReadingSurfaceModel,
    line: Int,
    click: Int,
): Boolean {
    // A line index outside the snapshot is treated as having no citation.
    val item = snapshot.value.getOrNull(line) ?: return false
    return model.citationsIn(item).any { it.marker.range.contains(click) }
}

/** Ctrl/Cmd + mouse-wheel zooms the reading column, at most three steps per event. */
private fun AwaitPointerEventScope.zoomOnWheel(
    accumulator: WheelNotches,
    model: ReadingSurfaceModel,
    event: PointerEvent,
) {
    // Without Ctrl or Meta, the event is left untouched for ordinary scrolling.
    if (!event.keyboardModifiers.isCtrlPressed &&
        !event.keyboardModifiers.isMetaPressed
    ) return
    val change = event.changes.firstOrNull() ?: return
    // The accumulator turns the wheel delta into whole notches. Negative notches zoom in and
    // positive ones zoom out, and the count is capped at 3, so -5 calls larger() three times.
    val notches = accumulator.take(change.scrollDelta.y)
    repeat(abs(notches).coerceAtMost(3)) {
        if (notches < 0) model.larger() else model.smaller()
    }
    // A modified scroll is consumed, so nothing else treats it as a list scroll.
    event.changes.forEach { it.consume() }
}

private fun itemKey(
    i: Int,
    item: ReadingItem,
): Any = item.id

/**
 * Adds one keyed row per item, with row content built by readingItemContent from the same inputs.
 */
private fun LazyListScope.addReadingItems(
    items: List<ReadingItem>,
    model: ReadingSurfaceModel,
    geometry: ReadingColumnGeometry,
    markups: Map<String, List<DMNMarkup>>,
    stickies: Map<String, List<DMNSticky>>,
    onRevealSource: (Int) -> Unit,
    scale: Float,
    aiLabel: TranslationAILabel,
    sentenceLink: DesktopReadingSentenceLink?,
) = itemsIndexed(
    items,
    key = ::itemKey,
    itemContent = readingItemContent(
        items, model, geometry, markups, stickies, onRevealSource, scale, aiLabel, sentenceLink,
    ),
)

@Composable
private fun noteDraftItem(state: ReaderState) = NoteDraftPanel(state)

private fun ignoreRevealHit(hit: Long) {
    // Intentionally does nothing.
}

/** Jumps the reading column to a reference list entry's block, or reveals its
 *  source page when that block isn't in the column. */
private fun jumpToReference(
    items: List<ReadingItem>,
    onRevealSource: (Int) -> Unit,
    state: ReaderState,
    keyScope: CoroutineScope,
    listState: LazyListState,
    geometry: ReadingColumnGeometry,
    model: ReadingSurfaceModel,
    entry: ReferenceListEntry,
) {
    // A block missing from the column falls back to revealing the entry's source page.
    val target = items.indexOfFirst { it.sourceBlockId == entry.blockId }
    if (target < 0) {
        onRevealSource(entry.pageIndex)
        return
    }
    // The jump origin is noted before the scroll, and only for a jump within the column.
    state.noteJumpOrigin(true)
    val full = items[target].text ?: ""
    // Up to 24 leading characters of the entry text are looked up in the block. If they are not
    // found, the stored offset is clamped to the text; for example, offset 250 in a 200-character
    // block becomes 200.
    val procured = entry.text.take(24)
    val from = full.indexOf(procured).takeIf { it >= 0 } ?: entry.blockOffset.coerceIn(0, full.length)
    // The reveal runs in keyScope, so this function returns without waiting for the scroll.
    keyScope.launch {
        revealReferenceAt(target, from, listState, geometry, model)
    }
}
