package com.bradania.desktop.export

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.NoteAdd
import androidx.compose.material.icons.outlined.Dns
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import com.bradania.desktop.companion.CompanionChooser
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.library.LibraryAdd
import com.bradania.desktop.reader.ReaderState
import com.bradania.desktop.ui.ThemeDialogs
import com.bradania.desktop.ui.help.IconTip
import com.bradania.desktop.webdav.DesktopWebDav
import com.bradania.desktop.webdav.WebDavBrowseMode
import com.bradania.desktop.workspace.LocalPaneHost
import com.bradania.mendeley.billing.FreePapers
import com.bradania.mendeley.observability.Analytics

/**
 * Menu for opening documents and notes, adding papers from the library or WebDAV, starting a
 * theme, and importing an annotation archive.
 *
 * An archive is read into a preview first and only applied once the user confirms it in
 * [ImportDialog]. Importing needs a loaded document whose annotations are persistent.
 */
@Composable
fun ImportMenu(
    state: ReaderState,
    export: PaperExport,
    jobs: HandOffJobs,
    /** Whether the menu starts out open. */
    initiallyExpanded: Boolean = false,
) {
    // Every item closes the menu first, before any chooser or dialog it opens.
    var open by remember { mutableStateOf(initiallyExpanded) }
    /** The archive read, waiting on the user — null once applied or dismissed. */
    var pending by remember { mutableStateOf<PaperExport.ArchivePreview?>(null) }

    // Companion files open as tabs, so those items need a pane host.
    val host = LocalPaneHost.current

    // Both the document and its annotation doc must be loaded; importing is further gated on the
    // annotations being persistent.
    val ready = state.document != null && state.annotations.doc != null

    Box(contentAlignment = Alignment.TopStart) {
        IconTip(Strings.get("export.import.menu")) {
            IconButton(onClick = { open = true }) {
                Icon(Icons.Outlined.FolderOpen, contentDescription = Strings.get("export.import.menu"))
            }
        }
        DropdownMenu(open, onDismissRequest = { open = false }) {
            // With no pane host, opening and creating companion files and starting a theme are all
            // left out of the menu.
            if (host != null) {
                HandOffMenuItem(Icons.Outlined.FolderOpen, "companion.openFile.menu", true, null) {
                    open = false
                    // A cancelled chooser returns null, and then nothing opens.
                    CompanionChooser.pickDocument()?.let { host.openFile(it) }
                }
            }
            // Without an active library source the item stays, showing why it cannot be used.
            val add = LibraryAdd.active
            HandOffMenuItem(
                Icons.AutoMirrored.Outlined.NoteAdd, "library.add.menu", true,
                when {
                    // No active source shows the sign-in hint but the item stays enabled, so
                    // picking still goes through the library flow.
                    add == null -> Strings.get("library.add.needSignIn")
                    // With an active source, the detail text appears only while its first PDF is
                    // free.
                    FreePapers.hasRoom() -> Strings.get("library.add.firstFreeThree")
                    else -> null
                },
            ) {
                open = false
                LibraryAdd.pickFromAnywhere()
            }
            HandOffMenuItem(Icons.Outlined.Dns, "webdav.open.menu", true, null) {
                open = false
                DesktopWebDav.open(WebDavBrowseMode.OPEN)
            }
            // Adding as a paper goes to the library, so it is only offered with an active source.
            if (LibraryAdd.active != null) {
                HandOffMenuItem(Icons.Outlined.Dns, "webdav.add.menu", true, null) {
                    open = false
                    DesktopWebDav.open(WebDavBrowseMode.ADD)
                }
            }
            if (host != null) {
                HandOffMenuItem(Icons.Outlined.EditNote, "companion.new", true, null) {
                    open = false
                    // The note file is created before the tab opens it.
                    CompanionChooser.pickNewNote()?.let { chosen ->
                        CompanionChooser.createNote(chosen)?.let { host.openFile(it) }
                    }
                }
                HandOffMenuItem(
                    Icons.Outlined.Lightbulb,
                    "theme.menu.new",
                    true,
                    Strings.get("theme.menu.new.detail"),
                ) {
                    open = false
                    // Only a flag is set here; the theme dialog itself reacts to it elsewhere.
                    ThemeDialogs.newThemeOpen = true
                }
            }
            // When not ready the item is shown disabled rather than hidden, unlike the companion
            // and WebDAV-add items.
            HandOffMenuItem(Icons.Outlined.Unarchive, "export.import",
                enabled = ready && state.annotations.persistent, detail = null) {
                open = false
                // Only a preview is read here; nothing changes until the dialog is confirmed.
                val file = ExportChooser.openFile(
                    Strings.get("export.chooser.import"), ".json")
                if (file != null) {
                    jobs.run("export.busy.import", "export.error.import") {
                        // The preview is assigned from inside the job, so the dialog appears only
                        // after the archive has been read; a file that is not an archive leaves
                        // pending null and answers with a notice.
                        pending = export.previewArchive(file.readBytes())
                        if (pending == null) HandOffNotice(Strings.get("export.import.bad"), isError = true) else null
                    }
                }
            }
        }
    }

    // The dialog lives outside the dropdown so it stays up after the menu closes; clearing pending
    // on apply or dismiss removes it.
    pending?.let { preview ->
        ImportDialog(
            preview,
            onApply = {
                pending = null
                jobs.run("export.busy.import", "export.error.import") {
                    // The captured preview is applied, not the state field, which is already null
                    // by the time this job runs.
                    export.importArchive(preview, state)
                }
            },
            onDismiss = {
                pending = null
                // Dismissing the preview is recorded as a cancelled import.
                Analytics.importCompleted(
                    Analytics.ImportKind.PACKAGE, Analytics.ImportOutcome.CANCELLED, papers = 0,
                )
            },
        )
    }
}

/**
 * Confirmation for applying an archive: what it holds, a warning when it was made for another
 * document, and a note that applying it replaces the current annotations.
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
            TextButton(onClick = onApply) {
                Text(Strings.get("export.confirm"))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // The cancel button calls the same onDismiss as clicking outside, so both count as
                // a cancelled import.
                Text(Strings.get("workspace.close.cancel"))
            }
        },
        title = {
            Text(Strings.get("export.import"))
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(Strings.get(
                    "export.import.summary",
                    preview.title, preview.annotationCount,
                    Strings.get(if (preview.hasInk) "export.import.withInk"
                                 else "export.import.withoutInk"),
                ))
                // A mismatch only warns; the user may still apply the archive.
                if (!preview.matchesThisDocument) {
                    Text(Strings.get("export.import.mismatch"),
                         color = MaterialTheme.colorScheme.error)
                }
                // Shown every time, because applying replaces the current annotations whether or
                // not the document matches.
                Text(Strings.get("export.import.replaces"),
                     style = MaterialTheme.typography.bodySmall)
            }
        },
    )
}
