package com.bradania.desktop.reading

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.areAnyPressed
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import com.bradania.desktop.cite.CitationHoverState
import com.bradania.desktop.cite.CitationTarget
import com.bradania.desktop.cite.ReferenceListEntry
import com.bradania.desktop.reader.NoteDraftPanel
import com.bradania.desktop.reader.ReaderState
import com.bradania.zotero.reading.ReadingItem
import com.bradania.zotero.translation.TranslationAILabel
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    val coords = model.container
    val position = event.changes.firstOrNull()?.position
    // No target is resolved while any button is held, so a drag selection never opens a citation
    // preview.
    val hit = if (coords == null || position == null || !citeAllowed ||
        event.buttons.areAnyPressed
    ) {
        null
    } else {
        geometry.charAt(coords, position)
    }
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
        // A marker with no box on that line yields no target, which clears the hover.
        rangeBox?.let {
            CitationTarget(
                anchor = item.id to markerRange,
                text = citation.marker.text,
                entries = citation.entries,
                region = it,
            )
        }
    }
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
    if (!event.keyboardModifiers.isCtrlPressed &&
        !event.keyboardModifiers.isMetaPressed
    ) {
        return
    }
    val change = event.changes.firstOrNull() ?: return
    // Fractional deltas are left to the wheel accumulator, which hands back only whole notches, so
    // small trackpad deltas may yield zero steps.
    val notches = wheel.take(change.scrollDelta.y)
    // A wheel event can carry several notches, so at most three zoom steps are applied per event.
    // Scrolling up (negative notches) enlarges and scrolling down shrinks.
    repeat(abs(notches).coerceAtMost(3)) { if (notches < 0) model.larger() else model.smaller() }
    // Consuming the changes keeps the list from also scrolling while the reader zooms.
    event.changes.forEach { it.consume() }
}

private fun LazyListScope.readingItems(
    items: List<ReadingItem>,
    model: ReadingSurfaceModel,
    geometry: ReadingColumnGeometry,
    markups: Map<Int, Pair<MarkupEditorModel, (Offset) -> Offset>>,
    badges: Map<Int, (Long) -> Unit>,
    onRevealSource: (Int) -> Unit,
    scale: Float,
    aiLabel: TranslationAILabel,
) = itemsIndexed(items, key = { _, item -> item.id }) { index, item ->
    ReadingItemContent(index, item, items, model, geometry, markups, badges, onRevealSource, scale, aiLabel)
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
    val target = items.indexOfFirst { it.sourceBlockId == entry.blockId }
    if (target < 0) {
        onRevealSource(entry.pageIndex)
        return
    }
    // The jump origin is marked before scrolling so the reader can return to where the jump
    // started.
    state.noteJumpOrigin(true)
    val blockText = items[target].text.orEmpty()
    // Only the first 24 characters are searched, so a long entry can still be found when its tail
    // differs from the block text.
    val nameAt = blockText.indexOf(entry.text.take(24))
    // The recorded offset may be stale for the current block text, so it is clamped into the
    // text's bounds. For a 10-character block, an offset of 15 becomes 10.
    val offset = (if (nameAt >= 0) nameAt else entry.blockOffset).coerceIn(0, blockText.length)
    keyScope.launch { revealSourceBlock(target, offset, listState, geometry, model) }
}

/** No-op callback for a revealed hit. */
private fun ignoreRevealHit(offset: Long) = Unit
