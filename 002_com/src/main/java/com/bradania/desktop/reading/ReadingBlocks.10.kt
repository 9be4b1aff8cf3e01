package com.bradania.desktop.reading

import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.ui.ContextMenuEntry
import com.bradania.zotero.reading.ReadingItem

/**
 * One reading block as a clickable row. A primary click opens the block only when it has a
 * readable source. A secondary click opens its context menu whatever the source state.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun ReadingBlockRow(
    item: ReadingItem,
    model: ReadingSurfaceModel,
    showPageLabel: Boolean,
    entries: List<ContextMenuEntry>,
    onOpen: () -> Unit,
) {
    val hasSource = item.hasReadableSource
    val bookmarked = item.isBookmarked
    val text = item.readingTextContent
    // A non-null value means the context menu is open. Every menu action sets it back to null
    // before running, so the menu closes even if the action fails.
    var menuAt by remember { mutableStateOf<Offset?>(null) }

    Surface(
        color = Color.Transparent,
        shape = RectoShape.control,
        modifier = Modifier
            .fillMaxWidth()
            .recoControlStateLayer()
            .onPointerEvent(PointerEventType.Press) { event ->
                // A secondary click opens the context menu at the pointer position.
                val change = event.changes.firstOrNull()
                // Only presses with the secondary button held set the menu state. A press without
                // any pointer change is ignored.
                if (event.buttons.isSecondaryPressed && change != null) {
                    menuAt = change.position
                }
            }
            .pointerHoverIcon(PointerIcon.Hand)
            .recoFocusRing(RectoShape.control)
            .semantics(mergeDescendants = false) {
                role = Role.Button
                // The accessibility click action is added only when the row is enabled, so
                // assistive tools offer no open action that the clickable would ignore.
                if (hasSource) onClick { onOpen(); true }
            }
            .focusable()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = hasSource,
                onClickLabel = Strings["sidebar_reading.open_block"],
                role = Role.Button,
                onClick = onOpen,
            ),
    ) {
        // Dismissal clears the stored position, which is the only thing that keeps the menu
        // expanded.
        DropdownMenu(expanded = menuAt != null, onDismissRequest = { menuAt = null }) {
            DropdownMenuItem(
                text = { Text(Strings[if (bookmarked) "reading.bookmark.remove" else "reading.bookmark.add"]) },
                onClick = {
                    menuAt = null
                    model.toggleBookmark(item)
                },
                leadingIcon = {
                    Icon(if (bookmarked) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder, null)
                },
            )
            // Every caller-supplied entry gets the same icon: a table icon when the item's type is
            // "table", otherwise an image icon.
            for (entry in entries) {
                DropdownMenuItem(
                    text = { Text(entry.label) },
                    onClick = {
                        menuAt = null
                        entry.onClick()
                    },
                    leadingIcon = {
                        Icon(if (item.type == "table") Icons.Outlined.TableChart else Icons.Outlined.Image, null)
                    },
                )
            }
            // The copy, citation and note actions follow the same enabled rule as the row click,
            // based on the readable source.
            DropdownMenuItem(
                text = { Text(Strings["common.copy_text"]) },
                onClick = {
                    menuAt = null
                    model.toClipboard(text)
                },
                enabled = hasSource,
            )
            // When blockText returns null, the clipboard is left unchanged.
            DropdownMenuItem(
                text = { Text(Strings["common.copy_block"]) },
                onClick = {
                    menuAt = null
                    model.blockText(item, true)?.let { model.toClipboard(it) }
                },
                enabled = hasSource,
            )
            DropdownMenuItem(
                text = { Text(Strings["reading.block.copy_with_citation"]) },
                onClick = {
                    menuAt = null
                    model.copyBlockWithCitation(item)
                },
                enabled = hasSource,
            )
            DropdownMenuItem(
                text = { Text(Strings["reading.block.send_to_note"]) },
                onClick = {
                    menuAt = null
                    model.sendBlockToNote(item)
                },
                enabled = hasSource,
            )
        }
        Column(
            modifier = Modifier.padding(horizontal = kSpace8, vertical = kSpace8),
            verticalArrangement = Arrangement.spacedBy(kSpace4),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1 gives the title all leftover width and truncates it to one line, so the
                // page label keeps its full width.
                Text(
                    item.displayTitle,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // The page label needs both the caller's flag and a visible label on the item's
                // location.
                if (showPageLabel && item.location.hasVisiblePageLabel) {
                    Text(
                        item.location.displayLabel,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
