package com.bradania.desktop.reading

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import com.bradania.desktop.reader.ReaderContextMenu
import com.bradania.zotero.reading.ReadingItem

// Dropdown menu content for one reading block row.
@Composable
private fun ColumnScope.readingBlockMenuContent(
    item: ReadingItem,
    model: ReadingSurfaceModel,
    menuAt: MutableState<IntOffset?>,
    bookmarked: Boolean,
    onRevealSource: (ReadingItem) -> Unit,
) {
    // This entry and the bookmark toggle are unconditional, so the menu is never empty.
    DropdownMenuItem(
        text = { Text(revealSourceLabel) },
        onClick = { revealSourceAction(onRevealSource, item, menuAt) },
        leadingIcon = { Icon(revealSourceIcon, contentDescription = null) },
    )
    // Copy the figure's id so it can be pinned; only shown when the item has a pinnable id.
    model.state.pinnableFigureId(item)?.let { id ->
        DropdownMenuItem(
            text = { Text(copyIdLabel) },
            onClick = { copyFigureIdAction(model, id, menuAt) },
            leadingIcon = { Icon(copyIdIcon, contentDescription = null) },
        )
    }
    // Bookmark toggle for this block.
    DropdownMenuItem(
        text = {
            Text(
                if (bookmarked) removeBookmarkLabel else addBookmarkLabel,
                modifier = Modifier.testTag(BlockMenuBookmarkTag),
            )
        },
        onClick = { toggleBookmarkAction(model, item, menuAt) },
        leadingIcon = { bookmarkIconContent(bookmarked) },
    )
    // Figure-specific entries from the reader context menu.
    for (entry in ReaderContextMenu.figureEntries(item, model)) {
        // Entries appear in the order figureEntries returns them, and each takes its icon from the
        // item rather than from the entry, so all figure entries share one icon.
        DropdownMenuItem(
            text = { entryLabelContent(entry) },
            onClick = { entryClickAction(entry, menuAt) },
            leadingIcon = { itemIconContent(item) },
        )
    }

    // Text actions, only when the block has text; the last one only while a note is shown beside.
    model.blockText(item, raw = false)?.let { text ->
        DropdownMenuItem(
            text = { Text(copyTextLabel) },
            onClick = { copyBlockTextAction(model, text, menuAt) },
            leadingIcon = { Icon(copyTextIcon, contentDescription = null) },
        )
        // Unlike the copy entry, this and the highlight entry get the item rather than the text
        // resolved with raw = false.
        DropdownMenuItem(
            text = { Text(openNoteLabel) },
            onClick = { openBlockNoteAction(model, item, menuAt) },
            leadingIcon = { Icon(openNoteIcon, contentDescription = null) },
        )
        DropdownMenuItem(
            text = { Text(highlightLabel) },
            onClick = { highlightBlockAction(model, item, menuAt) },
            leadingIcon = { Icon(highlightIcon, contentDescription = null) },
        )
        // The note value is not used here; removeBlockNoteAction still receives the item, so the
        // shown note only decides whether this entry appears.
        model.state.noteBeside?.let {
            DropdownMenuItem(
                text = { Text(removeNoteLabel) },
                onClick = { removeBlockNoteAction(model, item, menuAt) },
                leadingIcon = { Icon(removeNoteIcon, contentDescription = null) },
            )
        }
    }

}
