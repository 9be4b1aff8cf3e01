package com.bradania.desktop.export

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.NoteAdd
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.Unarchive
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

import com.bradania.desktop.companion.CompanionChooser
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.library.LibraryAdd
import com.bradania.desktop.reader.ReaderState
import com.bradania.desktop.ui.ThemeDialogs
import com.bradania.desktop.ui.help.IconTip
import com.bradania.desktop.workspace.LocalPaneHost
import com.bradania.zotero.observability.Analytics

/**
 * A small overflow menu on the top bar whose actions hand off to the native pickers, plus the
 * confirm dialog for a package.
 */
@Composable
fun ImportMenu(
    state: ReaderState,
    export: PaperExport,
    jobs: HandOffJobs,
    /** Open the menu as soon as it is composed. */
    initiallyExpanded: Boolean = false,
) {
    var expanded by remember { mutableStateOf(initiallyExpanded) }
    // Holds the package read from disk until the user applies or declines it. While it is non-null
    // the confirm dialog is shown, and clearing it is what closes the dialog.
    val pending = remember { mutableStateOf<PaperExport.ArchivePreview?>(null) }
    // The import & convert family works without opening a document — "Open file…"
    // and "New note…" are there to start one. Only an actual import (rebuilding one
    // document's marks) needs a document AND its annotation layer, which is exactly
    // its own gate below.
    val host = LocalPaneHost.current
    val annotationsReady = state.document != null && state.annotations.doc != null

    Box {
        IconTip(Strings.get("export.import.menu")) {
            IconButton(onClick = { expanded = true }) {
                Icon(Icons.Outlined.Unarchive, contentDescription = null)
            }
        }
        // Importing needs the document's annotation layer open and persistent, so that
        // entry stays disabled until then.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Only a pane host can open a file.
            if (host != null) {
                HandOffMenuItem(Icons.Outlined.FolderOpen, "companion.openFile.menu", true) {
                    expanded = false
                    // The menu closes before the native chooser blocks. If the user cancels, the
                    // picker returns null and nothing opens.
                    CompanionChooser.pickDocument()?.let { host.openFile(it) }
                }
            }
            // The library does not need a loaded document either — a paper can go in
            // at any time. It does need a sign-in, and that gate is said out loud
            // rather than left to discover.
            val add = LibraryAdd.active
            HandOffMenuItem(
                Icons.AutoMirrored.Outlined.NoteAdd,
                "library.add.menu",
                true,
                when {
                    // With no active LibraryAdd the entry stays enabled, and the detail line tells
                    // the user a sign-in is needed instead of hiding the entry.
                    add == null -> Strings.get("library.add.needSignIn")
                    add.firstPdfIsFree -> Strings.get("library.add.firstFree")
                    else -> null
                },
            ) {
                expanded = false
                LibraryAdd.pickFromAnywhere()
            }
            if (host != null) {
                HandOffMenuItem(Icons.Outlined.EditNote, "companion.new", true) {
                    expanded = false
                    // A cancelled save picker gives null and nothing is created. If createNote
                    // returns null, no file is opened.
                    val path = CompanionChooser.pickNewNote()
                    if (path != null) {
                        CompanionChooser.createNote(path)?.let { host.openFile(it) }
                    }
                }
                // Opens the new-theme dialog.
                HandOffMenuItem(
                    Icons.Outlined.Lightbulb,
                    "theme.menu.new",
                    true,
                    Strings.get("theme.menu.new.detail"),
                ) {
                    expanded = false
                    ThemeDialogs.newThemeOpen = true
                }
            }
            // Both the annotation layer and persistence are required. With a document open but a
            // non-persistent layer, this entry stays disabled.
            HandOffMenuItem(Icons.Outlined.Unarchive, "export.import", annotationsReady && state.annotations.persistent) {
                expanded = false
                // A cancelled picker returns null and ends the click here. No job starts, and no
                // cancelled outcome is recorded for it.
                val picked = ExportChooser.openFile(Strings.get("export.chooser.import"), ".json") ?: return@HandOffMenuItem
                // Reading the package only fills the confirm dialog — only Apply changes anything.
                jobs.run(
                    "export.busy.import",
                    "export.error.import",
                ) {
                    // Only the preview is read inside the job. The dialog opens once it lands; a
                    // file that is not an archive answers with a notice, and a failed read with
                    // the job's error key. Either way pending stays null.
                    importPackage(export, picked, pending)
                }
            }
        }
    }

    // This sits outside the Box, so the dialog outlives the dropdown. Every item sets expanded to
    // false before its work runs.
    pending.value?.let { preview ->
        ImportDialog(
            preview,
            onApply = {
                pending.value = null
                jobs.run(
                    "export.busy.import",
                    "export.error.import",
                ) {
                    // The preview handed to applyArchive is the one the dialog showed, captured
                    // before pending was cleared. Clearing pending first closes the dialog, so
                    // Apply can't be pressed twice while the job runs.
                    applyImport(export, preview, state)
                }
            },
            onDismiss = {
                pending.value = null
                // Declining the package counts as a cancelled import.
                Analytics.importCompleted(
                    Analytics.ImportKind.PACKAGE,
                    Analytics.ImportOutcome.CANCELLED,
                    0,
                )
            },
        )
    }
}

/**
 * Confirms a package import: what it carries, one button to apply, one to keep what is here.
 */
@Composable
fun ImportDialog(
    preview: PaperExport.ArchivePreview,
    onApply: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onApply) { Text(Strings.get("export.import.apply")) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(Strings.get("export.import.cancel")) }
        },
        title = { Text(Strings.get("export.import.title")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The summary gets title, annotation count and an ink phrase in that order, so the
                // "export.import.summary" template must take its arguments in the same order.
                Text(
                    Strings.get(
                        "export.import.summary",
                        preview.title,
                        preview.annotationCount,
                        Strings.get(if (preview.hasInk) "export.import.withInk" else "export.import.withoutInk"),
                    )
                )
                // A mismatch is only a warning. Apply stays enabled, so a package made for another
                // document can still be applied.
                if (!preview.matchesThisDocument) {
                    // Warn when the package belongs to a different document.
                    Text(Strings.get("export.import.mismatch"), color = MaterialTheme.colorScheme.error)
                }
                // This note says what Apply does to the existing marks, so the replace behaviour
                // is stated before the user confirms.
                Text(
                    Strings.get("export.import.replaces"),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}
