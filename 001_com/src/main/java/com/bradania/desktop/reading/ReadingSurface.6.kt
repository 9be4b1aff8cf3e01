package com.bradania.desktop.reading

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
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
import com.bradania.mendeley.reading.ReadingItem
import com.bradania.mendeley.translation.TranslationAILabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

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
    val hit = when {
        // Hit-testing is skipped while a button is held, so dragging a selection never opens a
        // popover.
        coords == null || position == null || !citeAllowed || pressed -> null
        else -> geometry.charAt(coords, position)
    }
    // Any miss along the way (no item for the line, no marker at the character, no box) yields
    // null, which clears the hover below.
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
        // The target is identified by item id plus marker range, so two markers in one item stay
        // distinct. With a marker range of 10..12, the box above spans characters 10 up to an
        // exclusive end of 13.
        CitationTarget(
            citation = item.id to citation.marker.range,
            markerText = citation.marker.text,
            entries = citation.entries,
            bounds = bounds,
        )
    }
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
    // A line outside the snapshot simply has no citation.
    val item = snapshot.value.getOrNull(line) ?: return false
    return model.citationsIn(item).any { it.marker.range.contains(click) }
}

/** Ctrl/Cmd + mouse-wheel zooms the reading column, at most three steps per event. */
private fun AwaitPointerEventScope.zoomOnWheel(
    accumulator: WheelNotches,
    model: ReadingSurfaceModel,
    event: PointerEvent,
) {
    if (!event.keyboardModifiers.isCtrlPressed &&
        !event.keyboardModifiers.isMetaPressed
    ) return
    val change = event.changes.firstOrNull() ?: return
    // The accumulator can return zero for small deltas. Then nothing zooms, but the event is still
    // consumed.
    val notches = accumulator.take(change.scrollDelta.y)
    // Wheel-up gives negative notches and zooms in. At most three steps are applied per event, so
    // a notch count of -5 calls larger() three times.
    repeat(abs(notches).coerceAtMost(3)) {
        if (notches < 0) model.larger() else model.smaller()
    }
    // A modified scroll is consumed, so nothing else treats it as a list scroll.
    event.changes.forEach { it.consume() }
}

/**
 * Items are keyed by id, not position; LazyList requires these ids to be unique.
 */
private fun itemKey(
    i: Int,
    item: ReadingItem,
): Any = item.id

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
    // If the block isn't in the column, the source page is revealed instead and no jump origin is
    // recorded.
    val target = items.indexOfFirst { it.sourceBlockId == entry.blockId }
    if (target < 0) {
        onRevealSource(entry.pageIndex)
        return
    }
    // The origin is recorded before the scroll starts, so the jump can be returned from.
    state.noteJumpOrigin(true)
    // A block with no text is treated as empty, so any fallback offset clamps to 0.
    val full = items[target].text ?: ""
    val procured = entry.text.take(24)
    // Searches for the first 24 characters of the entry's text. If they aren't found, it falls
    // back to the stored offset, clamped into the block, so a stale offset can't overrun the text.
    val from = full.indexOf(procured).takeIf { it >= 0 } ?: entry.blockOffset.coerceIn(0, full.length)
    keyScope.launch {
        revealReferenceAt(target, from, listState, geometry, model)
    }
}
