package com.bradania.desktop.reading

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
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
import com.bradania.mendeley.translation.TranslationAILabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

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
    repeat(abs(notches).coerceAtMost(3)) {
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
    markups: Map<String, List<PdfMarkupAnnotation>>,
    stickies: Map<String, List<PdfAnnotation>>,
    onRevealSource: (Int) -> Unit,
    scale: Float,
    aiLabel: TranslationAILabel,
) {
    // Items are keyed by id so rows keep their state when the list changes.
    itemsIndexed(items, key = { _, item -> item.id }) { _, _ ->
        ReadingItemRow(items, model, geometry, markups, stickies, onRevealSource, scale, aiLabel)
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
        keyScope.launch { scrollToCharOffset(idx, at, listState, geometry, model) }
    }
}

// No-op callback used when revealing a hit.
@Suppress("UNUSED_PARAMETER")
private fun onRevealHit(hit: Long) {}
