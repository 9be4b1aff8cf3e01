/*
 * Builds a right-click menu from two pieces that share a ContextMenuHostState. A pointer modifier
 * records the press position through state.open, and a popup composable reads state.at and draws
 * the entries there. The popup turns the host-relative position into window coordinates using the
 * host box's measured origin. It closes through state.dismiss on an outside click, on Escape or
 * when an entry is picked. Picking an entry records command usage when the entry has a command id,
 * then runs the entry's action.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.UsageMeter
import kotlin.math.roundToInt

// Opens the context menu at the pointer on a secondary-button press.
fun Modifier.contextMenuOpener(
    state: ContextMenuHostState,
    enabled: Boolean = true,
    onOpen: (Offset) -> Unit = {},
): Modifier = pointerInput(state, enabled) {
    // When disabled, the block returns before listening, so the modifier takes no pointer input.
    // Changing enabled restarts the block because it is a key.
    if (!enabled) return@pointerInput
    // The loop ends only when the pointer input block is cancelled, which happens when state or
    // enabled changes or the element leaves composition.
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent()
            // Only a press with the secondary button alone counts, so a press while the primary
            // button is held is ignored.
            val isSecondary =
                event.type == PointerEventType.Press &&
                    event.buttons.isSecondaryPressed &&
                    !event.buttons.isPrimaryPressed
            if (!isSecondary) continue
            // An event with no pointer changes is skipped.
            val down = event.changes.firstOrNull() ?: continue
            // Consuming the press keeps it from also reaching other pointer handlers on the same
            // element.
            down.consume()
            // open receives the position relative to this element, and onOpen is then called with
            // the same value.
            state.open(down.position)
            onOpen(down.position)
        }
    }
}

/**
 * As a BoxScope extension it must be placed inside the host Box; its inner Box matches that
 * parent's size, so hostOrigin is the parent's top-left corner in the window.
 */
@Composable
fun BoxScope.ContextMenuPopup(
    state: ContextMenuHostState,
    items: () -> List<ContextMenuEntry>,
) {
    // A null position means the menu is closed, so nothing is composed.
    val at = state.at ?: return
    val latestItems = rememberUpdatedState(items)
    // Updated on every placement of the host box, so a moved host yields a new anchor on the next
    // composition.
    var hostOrigin by remember { mutableStateOf(Offset.Zero) }
    Box(
        Modifier
            .matchParentSize()
            .onGloballyPositioned { hostOrigin = it.positionInWindow() },
    ) {
        // The list is read through rememberUpdatedState, so the menu shows the items from the
        // latest composition without restarting anything keyed on the callback.
        val list = latestItems.value()
        // An empty list shows no popup, but the open state stays set until something dismisses it.
        if (list.isEmpty()) return@Box
        // The pointer offset is relative to the host box and the popup needs window coordinates.
        // With the host at (100, 40) and a click at (12.6, 5.4), the anchor is (113, 45).
        val anchor = IntOffset(
            x = (hostOrigin.x + at.x).roundToInt(),
            y = (hostOrigin.y + at.y).roundToInt(),
        )
        // The position provider is rebuilt only when the click point or the host origin changes;
        // the popup is focusable, so it receives the key events handled below.
        Popup(
            popupPositionProvider = remember(at, hostOrigin) {
                PointerPositionProvider(anchor)
            },
            onDismissRequest = state::dismiss,
            properties = PopupProperties(focusable = true),
        ) {
            // The menu is kept between 200 and 360 dp wide whatever the labels.
            Surface(
                shape = MaterialTheme.shapes.small,
                tonalElevation = 3.dp,
                shadowElevation = 8.dp,
                modifier = Modifier
                    .widthIn(min = 200.dp, max = 360.dp)
                    .onPreviewKeyEvent(
                        remember(state) {
                            { event: KeyEvent ->
                                if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                                    // Returning true marks Escape as handled; every other key
                                    // returns false and passes on.
                                    state.dismiss()
                                    true
                                } else {
                                    false
                                }
                            }
                        },
                    ),
            ) {
                Column(Modifier.padding(vertical = 4.dp)) {
                    for (entry in list) {
                        // Keyed on state and entry, so each row keeps one click lambda until
                        // either changes instead of getting a new one on every recomposition.
                        val pick = remember(state, entry) {
                            {
                                // Dismissal comes before the action, so the popup is already
                                // closing when the action runs, even if the action opens another
                                // menu or throws.
                                state.dismiss()
                                // Usage is recorded only for entries that carry a command id;
                                // entries without one still run their action.
                                entry.command?.let { id ->
                                    UsageMeter.commandUsed(
                                        id,
                                        Analytics.CommandVia.CONTEXT_MENU,
                                    )
                                }
                                entry.onClick()
                            }
                        }
                        // Each row gets the remembered pick and never entry.onClick directly, so
                        // dismissal and usage recording always come first.
                        MenuRow(entry = entry, onClick = pick)
                    }
                }
            }
        }
    }
}

/**
 * Each row keeps its own interaction source, so only the row under the pointer is highlighted.
 */
@Composable
private fun MenuRow(entry: ContextMenuEntry, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    Box(
        Modifier
            .fillMaxWidth()
            .hoverable(interaction)
            .background(
                if (hovered) {
                    // Hovering swaps the row background from surface to surfaceVariant.
                    MaterialTheme.colorScheme.surfaceVariant
                } else {
                    MaterialTheme.colorScheme.surface
                },
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Text(
            entry.label,
            color = if (entry.danger) {
                // Entries marked danger draw their label in the error colour.
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurface
            },
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
