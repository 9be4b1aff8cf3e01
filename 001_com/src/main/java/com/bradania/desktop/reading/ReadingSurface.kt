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
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.bradania.desktop.ai.OwnKeyHold
import com.bradania.desktop.ai.OwnKeyApprovalDialog
import com.bradania.desktop.cite.CitationCardPopup
import com.bradania.desktop.cite.ReferenceListEntry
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
import com.bradania.desktop.ui.contextMenuOpener
import com.bradania.desktop.ui.TranslationSettingsDialog
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.translation.SlideDeckLines
import com.bradania.mendeley.ui.AppPrefs

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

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
  val wheel = remember { WheelNotches() }

  // Open-document translation: re-derive the block snapshot when the blocks,
  // the on/off switch or the target language change.
  val translationFacts = ReadingTranslationGate.facts()
  val translationPrefetch = ReadingTranslationGate.prefetchesOpenDocument(
    translationFacts.tier, translationFacts.ownKey)
  val translationPaid =
    BillingStore.entitlements.isUnlocked || Paywall.isFreeToUse(state.paper)
  val translationOn = ReadingTranslationGate.allows(
    TranslationPrefs.readingOn, translationPaid, translationFacts)
  val translationLanguage = translationFacts.language
  LaunchedEffect(items, translationOn, translationLanguage) {
    translationFacts.language?.let { model.translationSession.retarget(it) }
    model.translation.setBlocks(
      items,
      SlideDeckLines.forFile(state.paper.file, items) { state.readingSources },
    )
    if (translationOn) model.bindTranslationCache()
    // The share-closed notice runs before enabled turns false, and share-opened only after it
    // turns true.
    if (!translationOn) model.translationShareClosed()
    model.translation.enabled = translationOn
    // The hold is released only after the session closes, so no request can still be using the
    // held key.
    if (!translationOn) { model.translationSession.close(); OwnKeyHold.release(model.translationSession) }
    else model.translationShareOpened()
  }
  LaunchedEffect(model.translation.enabled, translationPrefetch) {
    model.translationSession.setPrefetchOpenDocument(translationPrefetch)
    // The prefetch flag is still pushed to the session when translation is off, so it never keeps
    // a stale value.
    if (!model.translation.enabled) return@LaunchedEffect
    // The cache prefetch runs as a child coroutine so that it does not hold back the visible-block
    // collection below it.
    launch { model.prefetchTranslationCache(state.readingSources) }
    // Visible block keys are the source block ids set by the list's item key, so the cast to
    // String drops nothing.
    snapshotFlow { listState.layoutInfo.visibleItemsInfo.mapNotNull { it.key as? String } }
      .collect { model.translatePriorityBlocks(it, state.readingSources) }
  }

  DisposableEffect(model) { onDispose { model.close() } }

  // Renderer inputs, derived once and re-derived only when their source changes.
  val inlineMarkups = remember(items, sources, readingHighlights) {
    items.mapIndexedNotNull { index, item ->
      val markups = ReadingAnnotationMap.inlineMarkups(
        item, sources[item.sourceBlockId], readingHighlights)
      if (markups.isNotEmpty()) index to markups else null
    }.toMap()
  }
  val stickyOwners = remember(items, sources, readingHighlights) {
    ReadingAnnotationMap.stickyOwners(items, sources, readingHighlights)
  }

  val markerWidthPx = with(androidx.compose.ui.platform.LocalDensity.current) {
    ReadingMarker.WIDTH.toPx()
  }
  // Clamping the index means an out-of-range palette setting falls back to the first or last entry
  // and never throws.
  val (r, g, b) = ReaderState.PALETTE[model.paletteIndex.coerceIn(0, ReaderState.PALETTE.lastIndex)]
  val markerColor = Color(r, g, b)

  // Load the bookmarks and watch the sidecars for this model.
  LaunchedEffect(model) { model.loadBookmarks() }
  LaunchedEffect(model) { model.watchSidecars() }

  // Read-aloud teardown and, on Windows, a two-second poll of the OS text
  // size and screen reader state.
  val readAloud = model.readAloud
  DisposableEffect(model) {
    onDispose { readAloud.stop() }
  }
  LaunchedEffect(items) { readAloud.stop() }
  if (DesktopPlatform.os == DesktopPlatform.Os.WINDOWS) {
    LaunchedEffect(model) {
      // Polling ends only when the effect leaves composition or the model changes, which cancels
      // the delay.
      while (true) {
        model.refreshSystemTextSize()
        readAloud.updateScreenReader(WindowsSettings.screenReaderRunning())
        // The poll runs every two seconds.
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
    // With ink hidden, null is passed so the composited layer is cleared, not merely left
    // unpainted.
    model.ink.refresh(if (state.inkHidden) null else state.ink, items, model.sources)
  }

  // Rebuild the search index when the blocks change.
  LaunchedEffect(items) { model.refreshSearch() }

  // A highlight that leaves the collection deselects with it.
  LaunchedEffect(readingHighlights) {
    val selected = model.selectedAnnotationId
    // The selection is cleared only when it names an id that is no longer present; a null
    // selection is left as it is.
    if (selected != null && readingHighlights.none { h -> h.id == selected }) model.clearSelection()
  }

  // Resume the saved reading page once per document, unless another jump is
  // pending or the viewport has already moved.
  var resumed by remember(state.paper.documentId) { mutableStateOf(false) }
  LaunchedEffect(items) {
    if (resumed || items.isEmpty()) return@LaunchedEffect
    val saved = AppPrefs.readingResumePage(state.paper.documentId) ?: run {
      resumed = true
      return@LaunchedEffect
    }
    // A pending jump or reveal takes priority; the saved page is dropped for this document and not
    // retried.
    if (model.scrollRequest != null || state.readingReveal != null) {
      resumed = true
      return@LaunchedEffect
    }
    // Any scroll before the restore counts as the user's choice and wins over the saved page.
    val untouched = listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0
    if (!untouched) {
      resumed = true
      return@LaunchedEffect
    }
    // A null anchor leaves resumed false, so the next change to items tries the restore again.
    val index = readingAnchorIndex(saved, items) ?: return@LaunchedEffect
    resumed = true
    if (index > 0) listState.scrollToItem(index)
  }

  // Record the page of the first visible block as the viewport moves.
  LaunchedEffect(items, state.paper.documentId) {
    if (items.isEmpty()) return@LaunchedEffect
    // Only distinct page changes are written, so scrolling within one page causes no preference
    // writes.
    snapshotFlow { items.getOrNull(listState.firstVisibleItemIndex)?.sourcePage }
      .distinctUntilChanged()
      .collect { page ->
        if (page != null) AppPrefs.setReadingResumePage(state.paper.documentId, page)
      }
  }

  // A requested jump: programmatic scroll to the block index, else the
  // current search hit.
  LaunchedEffect(model.scrollRequest) {
    model.scrollRequest?.let { index ->
      model.scrollRequest = null
      listState.scrollToItem(index)
    }
  }
  LaunchedEffect(model.searchReveal) {
    model.currentHit?.let { hit -> revealHit(hit, listState, geometry) { model.container } }
  }
  // A reveal request from another surface: consume it, scroll to the target
  // and flash the cited range.
  LaunchedEffect(state.readingReveal) {
    val reveal = state.readingReveal ?: return@LaunchedEffect
    // The reveal is consumed before any suspending scroll, so a recomposition cannot act on the
    // same request twice.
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
    val length = block.text?.length ?: 0
    val start = reveal.range?.first?.coerceIn(0, length) ?: 0
    // Range is inclusive, so last + 1 gives an exclusive end; for range 3..7 in a 5-character
    // block, start is 3 and end clamps to 5. Clamping end to at least start keeps the span from
    // running backwards.
    val end = reveal.range?.let { (it.last + 1).coerceIn(start, length) } ?: length
    // The scroll target is a one-character hit at the clamped start, so the viewport lands on the
    // start of the cited range and not on its end.
    revealHit(ReadingSearchHit(index, start, start + 1), listState, geometry) { model.container }
    reveal.annotationId?.let { model.selectAnnotation(it) }
    // When the clamped span is empty, for example a range lying wholly past the block's text, the
    // flash covers the whole block from start to its length.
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
  val closeFind: () -> Unit = {
    model.closeSearch()
    runCatching { root.requestFocus() }
  }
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
          // Any key other than the read-aloud chord counts as a key press for read-aloud; the
          // toggle key itself is excluded so it does not count against its own toggle.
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
    val surfaceMenu = remember { ContextMenuHostState() }
    val citeHover = model.citationHover
    // Cards are suppressed while the surface context menu is open, so the two popups never
    // overlap.
    val citeAllowed = model.citationCardAllowed && !surfaceMenu.isOpen
    val sentenceLink = rememberDesktopReadingSentenceLink(
      items = items,
      translation = model.translation,
      listState = listState,
    )
    val sentenceLinkDark =
      MaterialTheme.colorScheme.background.luminance() < 0.5f
    // rememberUpdatedState lets the pointer modifier read the current permission and items without
    // being rebuilt on every change.
    val sentenceLinkAllowed = rememberUpdatedState(
      citeAllowed && !model.marker.armed && state.tool == ReaderState.Tool.SELECT,
    )
    val sentenceLinkItems = rememberUpdatedState(items)
    LaunchedEffect(citeAllowed, listState.isScrollInProgress, model.scale) {
      // A scroll in progress or a lost permission dismisses an open card; the scale is a key so
      // zooming dismisses it too.
      if (!citeAllowed || listState.isScrollInProgress) citeHover.dismiss()
    }
    Box(
      modifier = Modifier.weight(1f).fillMaxWidth()
        .onGloballyPositioned { model.placement.container = it }
        .onPointerEvent(PointerEventType.Move) { event ->
          if (!citeAllowed || model.marker.armed) return@onPointerEvent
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
      // At scale 1.5 the cap is 1080 dp plus 80 dp; scales under 1 keep the 720 dp base.
      val readingWidth = 720.dp * scale.coerceAtLeast(1f)
      LazyColumn(
        modifier = Modifier
          .widthIn(max = readingWidth + 80.dp)
          .fillMaxWidth()
          .fillMaxHeight(),
        state = listState,
        contentPadding = PaddingValues(top = 12.dp, bottom = 120.dp),
      ) {
        // Keys are source block ids, which keeps row state and scroll position tied to blocks when
        // the list changes; ids have to be unique within items.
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
      LaunchedEffect(stickyDraft) {
        // Clearing the anchor when the draft goes away keeps a stale position from being used by
        // the next draft.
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
            // Only the first block carrying the reference id is revealed; when no block carries
            // it, nothing happens.
            val index = items.indexOfFirst { item -> item.sourceRefId == entry.id }
            if (index >= 0) {
              keyScope.launch {
                revealHit(ReadingSearchHit(index, 0, 1), listState, geometry) { model.container }
                model.selectBlock(items[index])
              }
            }
          }
          is ReferenceListEntry.OtherDocument -> {
            state.revealFromExternalCommand(entry.citation.locator)
          }
        }
      }
      ContextMenuPopup(surfaceMenu) { ReaderContextMenu.readingEntries(model) }
    }
  }
}
