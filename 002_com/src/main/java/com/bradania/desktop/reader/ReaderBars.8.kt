package com.bradania.desktop.reader

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.desktop.companion.CompanionDocuments
import com.bradania.desktop.companion.NoteDocument
import com.bradania.desktop.companion.ResearchThemes
import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.companion.NoteOutline
import java.io.File

/** The items of the send-to-note target menu: each outline heading of the note as a destination,
 *  plus an entry for no preference. The current choice is marked with a check. */
@Composable
private fun ColumnScope.sendTargetMenuContent(note: File, state: ReaderState, open: MutableState<Boolean>) {
    // An open NoteDocument wins over the file on disk, so unsaved edits show up as targets. A
    // failed read falls back to an empty string instead of throwing.
    val text = (CompanionDocuments.held(note) as? NoteDocument)?.text
        ?: runCatching { note.readText() }.getOrDefault("")
    // Keyed on the text, so the outline is parsed again only when the note's content changes.
    val outline = remember(text) { NoteOutline.parse(text) }
    val chosen = ResearchThemes.targetSection(note)

    for (section in outline.sections) {
        val target = section.title
        if (section.headingLine == null || target.isEmpty()) continue // skip sections without a heading or title
        // Targets are matched by title alone, so sections sharing a title get the same check mark
        // and pin the same target.
        val onClick = remember(note, target, state) {
            {
                // The menu is closed before the pin is stored and the send starts.
                open.value = false
                ResearchThemes.setTargetSection(note, target)
                // Send right away with this destination, so the menu doubles as send plus pin.
                state.sendToNote(heading = target)
            }
        }
        DropdownMenuItem(
            text = { Text(Strings.get("outline.send.target", target), maxLines = 1, overflow = TextOverflow.Ellipsis) },
            onClick = onClick,
            leadingIcon = {
                if (target == chosen) {
                    Icon(imageVector = Icons.Outlined.Check, contentDescription = null, modifier = Modifier.size(18.dp))
                }
            },
        )
    }
    val onNone = remember(note, state) {
        {
            open.value = false
            // Null clears the pinned section, and the send that follows carries no heading.
            ResearchThemes.setTargetSection(note, null)
            state.sendToNote(heading = null)
        }
    }
    DropdownMenuItem(
        text = { },
        onClick = onNone,
        // Checked when no target section is pinned.
        leadingIcon = {
            if (chosen == null) {
                Icon(
                    imageVector = Icons.Outlined.Check,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
            }
        },
    )
}
