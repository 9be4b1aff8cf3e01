/*
 * Both settings rows share FolderRow: the current path, or a "none" label, with a change button
 * that opens WatchFolderChooser. For the watched folder, the picked path is checked in a coroutine
 * by checkPickedFolder, which can fill the pending state with the path and a count. A dialog then
 * asks whether those papers are included, and both answers clear pending before calling
 * watch.choose. The mode chips only report through onMode, because the caller owns the mode. The
 * notes folder is chosen and stopped straight through NotesFolder.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.desktop.export.NotesFolder
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.watch.WatchFolder
import com.bradania.desktop.watch.WatchFolderChooser
import com.bradania.mendeley.sync.WatchFolderMode
import java.nio.file.Path
import kotlinx.coroutines.launch

// The settings rows of the two folders the app works in: the watched folder and the notes folder.

/**
 * The watched folder: where it is, "Change folder", what is done with its papers, and, when the
 * chosen folder already holds papers, whether those are taken too.
 */
@Composable
fun WatchFolderSettings(watch: WatchFolder?, mode: WatchFolderMode, onMode: (WatchFolderMode) -> Unit) {
    watch ?: return
    val scope = rememberCoroutineScope()
    // Keyed on watch, so a different WatchFolder drops any open question. The Int is the count
    // shown in the dialog's texts.
    val pending = remember(watch) { mutableStateOf<Pair<Path, Int>?>(null) }
    SectionTitle(Strings.get("watch.folder.title"))
    FolderRow(watch.folder, Strings.get("watch.folder.change")) {
        // pick gives null when the chooser is cancelled, and then nothing happens.
        WatchFolderChooser.pick(Strings.get("watch.folder.title"), watch.folder)?.let { picked ->
            scope.launch { checkPickedFolder(picked, watch.folder, watch, pending) }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for (each in WatchFolderMode.entries) {
            // Each chip's label key is built from its mode's rawValue, so every mode needs a
            // "watch.mode.<rawValue>" string.
            FilterChip(each == mode, { onMode(each) }, { Text(Strings.get("watch.mode.${each.rawValue}")) })
        }
    }
    // Dismissing the dialog without a button only clears pending, so the picked folder is not
    // applied at all.
    pending.value?.let { (picked, count) ->
        AlertDialog(
            onDismissRequest = { pending.value = null },
            text = { Text(Strings.get("watch.folder.existing", count)) },
            confirmButton = {
                TextButton({ pending.value = null; watch.choose(picked, true) }) { Text(Strings.get("watch.folder.existing.include", count)) }
            },
            dismissButton = {
                TextButton({ pending.value = null; watch.choose(picked, false) }) { Text(Strings.get("watch.folder.existing.skip")) }
            },
        )
    }
}

/** The notes folder: where it is, a button to choose it (starting in Documents), and one to stop. */
@Composable
fun NotesFolderSettings() {
    SectionTitle(Strings.get("notesFolder.title"))
    FolderRow(NotesFolder.folder, Strings.get("watch.folder.change")) {
        // The chooser starts in the current notes folder, or in NotesFolderStart.documents() when
        // none is set. A cancelled pick gives null and changes nothing.
        WatchFolderChooser.pick(Strings.get("notesFolder.title"), NotesFolder.folder ?: NotesFolderStart.documents())
            ?.let(NotesFolder::choose)
    }
    // Stop is offered only while a notes folder is set.
    if (NotesFolder.folder != null) TextButton(NotesFolder::stop) { Text(Strings.get("notesFolder.stop")) }
}

@Composable
private fun FolderRow(folder: Path?, change: String, onChange: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The path text takes all the spare width, which keeps the change button at the row's end.
        RowText(folder?.toString() ?: Strings.get("watch.folder.none"), null, Modifier.weight(1f))
        TextButton(onChange) { Text(change) }
    }
}
