package com.bradania.desktop.reading

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.areAnyPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import com.bradania.desktop.reading.ReadingItem
import com.bradania.mendeley.translation.ReadingSentenceLinkModel
import com.bradania.mendeley.translation.ReadingTranslationState
import com.bradania.mendeley.translation.TranslationTarget
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop

/**
 * Sentence-link pointer handling for a reading column.
 */
internal suspend fun AwaitPointerEventScope.awaitReadingSentenceLink(
    container: () -> LayoutCoordinates?,
    link: DesktopReadingSentenceLink,
    allowed: () -> Boolean,
    geometry: ReadingColumnGeometry,
    items: () -> List<ReadingItem>,
    onLink: (Int, Int) -> Boolean,
) {
    var downAt = Offset.Zero
    var downTime = 0L
    var armed = false
    while (true) {
        // Events are read in the Initial pass so hover and click state update before child
        // handlers see or consume the same event.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val change = event.changes.firstOrNull() ?: continue
        val coords = container()
        // With no model or no laid-out container nothing can be hit-tested, so any pending click
        // is dropped rather than fired later.
        if (link.model == null || coords == null) {
            armed = false
            continue
        }
        val pen = change.type == PointerType.Stylus || change.type == PointerType.Eraser
        when (event.type) {
            PointerEventType.Move, PointerEventType.Enter -> {
                // While a button is held or a pen hovers, the hovered sentence is left unchanged
                // so dragging or pen input does not retarget it.
                if (event.buttons.areAnyPressed || pen) {
                    // Moving farther than touch slop from the press turns the gesture into a drag,
                    // so the release will not count as a click.
                    if (event.buttons.areAnyPressed &&
                        (change.position - downAt).getDistance() > viewConfiguration.touchSlop
                    ) {
                        armed = false
                    }
                } else if (allowed()) {
                    link.pointer(coords, geometry, items(), change.position)
                } else {
                    link.pointerLeft()
                }
            }
            PointerEventType.Exit -> link.pointerLeft()
            PointerEventType.Press -> {
                link.pressed()
                // Arm a click only for a single primary-button press from a non-pen pointer while links are allowed.
                downAt = change.position
                downTime = change.uptimeMillis
                armed = event.buttons.isPrimaryPressed && !pen &&
                    event.changes.count { it.pressed } == 1 && allowed()
            }
            PointerEventType.Release -> {
                // A click needs a release before the long-press timeout and within touch slop of
                // the press point; for example, 300 ms and 2 px qualify under typical defaults.
                val quick = change.uptimeMillis - downTime < viewConfiguration.longPressTimeoutMillis &&
                    (change.position - downAt).getDistance() <= viewConfiguration.touchSlop
                if (armed && quick) {
                    link.click(coords, geometry, items(), change.position, onLink)
                }
                // Disarmed after every release, so each click needs its own press.
                armed = false
            }
            else -> Unit
        }
    }
}

/**
 * Remembers the [DesktopReadingSentenceLink] for the desktop reading body and keeps its model and
 * item index in step with [items] and [translation].
 */
@Composable
internal fun rememberDesktopReadingSentenceLink(
    items: List<ReadingItem>,
    translation: ReadingTranslationState,
    listState: LazyListState,
): DesktopReadingSentenceLink {
    val scope = rememberCoroutineScope()
    /**
     * Keyed on [listState] — not on the item list. The model and the item index are set on every
     * composition instead.
     */
    val link = remember(listState) { DesktopReadingSentenceLink(scope) }
    val visible = translation.enabled
    val units = translation.units

    /** Holds an [ReadingSentenceLinkModel], or null when there is nothing to light. */
    link.model = remember(items, visible, units) {
        if (visible && items.isNotEmpty()) {
            ReadingSentenceLinkModel(
                items = items,
                sourceText = translation::textOf,
                targetLang = TranslationTarget.translating?.code ?: TranslationTarget.current.code,
                units = units,
            )
        } else {
            // An empty list gives no model even when linking is on.
            null
        }
    }
    // Rebuilt only when the item list changes, not when linking toggles, since ids and positions
    // depend on items alone.
    link.indexOf = remember(items) {
        buildMap {
            // putIfAbsent keeps the first index when an item id repeats, so a duplicate id maps to
            // its earliest position.
            items.forEachIndexed { index, item -> putIfAbsent(item.id, index) }
        }
    }

    // Linking off: clear the link.
    LaunchedEffect(link, visible) { if (!visible) link.clear() }
    // Tell the link about list scrolls.
    LaunchedEffect(link, listState) {
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .distinctUntilChanged()
            .drop(1) // the seed, not a scroll
            .collect { link.onListScrolled() }
    }
    return link
}

/**
 * Feeds taps on the reading body to [link] and draws its highlight over the content. The halo is
 * drawn only in the light theme.
 */
internal fun Modifier.desktopReadingSentenceLink(
    link: DesktopReadingSentenceLink,
    geometry: ReadingColumnGeometry,
    container: () -> LayoutCoordinates?,
    items: () -> List<ReadingItem>,
    allowed: () -> Boolean,
    onLink: (Int, Int) -> Boolean,
    dark: () -> Boolean,
): Modifier = this
    .pointerInput(link, geometry) {
        awaitPointerEventScope {
            handleLinkTaps(container, link, allowed, geometry, items, onLink)
        }
    }
    .drawWithContent {
        drawContent()
        // Only the read matters: without it the layer would not redraw when the lit sentence
        // changes, since nothing else here reads link state that triggers invalidation.
        link.version // read while drawing so a version change invalidates this layer
        // Nothing lit means nothing to draw beyond the content, which is drawn first so the
        // highlight sits on top.
        val look = link.light.lit?.look ?: return@drawWithContent
        val coords = container() ?: return@drawWithContent
        // Read once so the colour and the halo choice agree within one draw.
        val isDark = dark()
        link.draw(
            scope = this,
            container = coords,
            geometry = geometry,
            rgb = DesktopReadingSentenceLink.color(isDark, look),
            halo = !isDark,
        )
    }
