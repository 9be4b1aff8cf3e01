/*
 * Shows a dropdown for the open paper that starts export, citation and hand-off jobs, plus two
 * small helpers for the notes-folder hint and the clipboard. Each menu row first closes the menu.
 * It may then ask a chooser for a target or pass a paywall gate, and finally hands an execute()
 * call to jobs.run along with two string keys. While jobs.busy is non-null a spinner replaces the
 * button, but the dropdown stays composed and can still be opened. ReaderState decides which rows
 * are enabled, and an export request on that state opens the menu by itself.
 */
package com.bradania.desktop.export

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.FolderZip
import androidx.compose.material.icons.outlined.FormatQuote
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bradania.desktop.cite.CitationKeyForm
import com.bradania.desktop.cite.CitedRows
import com.bradania.desktop.cite.PaperBibliography
import com.bradania.desktop.family.DesktopLaTeXFamily
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.reader.ReaderState
import com.bradania.desktop.reader.sendToLaTeX
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.desktop.ui.help.IconTip
import com.bradania.desktop.ui.help.hintAnchor
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.family.latex.LaTeXFamilyState
import com.bradania.mendeley.help.HintId
import com.bradania.mendeley.observability.Analytics

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

import kotlinx.coroutines.delay

/**
 * Export menu for the open paper: the whole package to a folder, the annotated PDF,
 * the notes, the figures and the portable archive, plus citation copies and the
 * optional hand-offs to LaTeX and note sending.
 */
@Composable
fun ExportMenu(
    state: ReaderState,
    export: PaperExport,
    jobs: HandOffJobs,
    initiallyExpanded: Boolean = false,
) {
    // The state is remembered without keys, so initiallyExpanded only seeds the first composition
    // and later changes to that argument are ignored.
    var expanded by remember { mutableStateOf(initiallyExpanded) }
    // Most rows need a loaded document. Package and archive also need loaded annotations.
    val ready = state.document != null
    // Annotations are loaded for the open document.
    val filed = ready && state.annotations.doc != null
    // Open the menu when an export was asked for, after a short pause.
    LaunchedEffect(state, state.exportAsked, filed) {
        // The effect restarts whenever state, exportAsked or filed changes, so a change during the
        // pause cancels the pending open and starts the wait again.
        if (state.exportAsked && filed) {
            // The pause is 800 milliseconds.
            delay(800)
            // The menu opens only when takeExportAsk returns true, not just because exportAsked
            // was seen as true before the pause.
            if (state.takeExportAsk()) expanded = true
        }
    }
    Box {
        // Any non-null busy value counts as a running job, whatever its content.
        if (jobs.busy != null) {
            // While a job runs, a spinner replaces the menu button.
            Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            }
        } else {
            // The notes-folder hint is anchored on this button, which ties it to offerNotesFolder
            // below.
            IconTip(Strings.get("export.menu"), modifier = Modifier.hintAnchor(HintId.NOTES_FOLDER)) {
                // The button is disabled until a document is loaded, so the menu cannot be opened
                // by hand before that.
                IconButton(onClick = { expanded = true }, enabled = ready) {
                    Icon(Icons.Outlined.Upload, contentDescription = Strings.get("export.menu"))
                }
            }
        }
        // Dismissing by clicking outside or pressing back only collapses the menu and starts
        // nothing.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // In every row the menu closes before any chooser opens, and a cancelled chooser
            // (null) returns without starting a job.
            HandOffMenuItem(Icons.Outlined.FolderZip, "export.package",
                enabled = filed,
                onClick = {
                    expanded = false
                    val root = ExportChooser.directory(Strings.get("export.chooser.folder"))
                        ?: return@HandOffMenuItem
                    jobs.run("export.busy.package", "export.error.write") {
                        // The work is passed as a lambda, so jobs.run decides when and how it runs
                        // and which key it shows on failure.
                        ExportPackageDone(export, root).execute()
                    }
                })
            HandOffMenuItem(Icons.Outlined.PictureAsPdf, "export.pdf",
                enabled = ready,
                onClick = {
                    expanded = false
                    val file = ExportChooser.saveFile(
                        Strings.get("export.chooser.pdf"), export.annotatedPdfName, ".pdf",
                    ) ?: return@HandOffMenuItem
                    jobs.run("export.busy.pdf", "export.error.pdf") {
                        // The chooser is seeded with export.annotatedPdfName and the ".pdf"
                        // extension. This row needs only a document, not loaded annotations.
                        ExportAnnotatedPdfDone(export, file).execute()
                    }
                })
            HandOffMenuItem(Icons.Outlined.Description, "export.notes",
                enabled = ready,
                onClick = {
                    expanded = false
                    val folder = ExportChooser.directory(Strings.get("export.chooser.folder"))
                        ?: return@HandOffMenuItem
                    jobs.run("export.busy.notes", "export.error.write") {
                        ExportNotesDone(export, folder).execute()
                    }
                })
            // The paywall is checked before the folder chooser, so a refused gate never opens a
            // dialog. state.document is read again after the chooser because the row was enabled
            // by an earlier composition.
            HandOffMenuItem(Icons.Outlined.Image, "export.figures",
                enabled = ready,
                onClick = {
                    expanded = false
                    // Figure extraction is behind the paywall unless the paper is free to use.
                    if (!Paywall.requireOnPaper(Analytics.PaywallGate.EXTRACT,
                            Paywall.isFreeToUse(state.paper))) return@HandOffMenuItem
                    val folder = ExportChooser.directory(Strings.get("export.chooser.folder"))
                        ?: return@HandOffMenuItem
                    val document = state.document ?: return@HandOffMenuItem
                    jobs.run("export.busy.figures", "export.error.write") {
                        ExportFiguresDone(export, folder, document).execute()
                    }
                })
            // Like the package row, this needs annotations loaded. The archive is offered as a
            // ".json" file named from export.archiveName.
            HandOffMenuItem(Icons.Outlined.Archive, "export.archive",
                enabled = filed,
                onClick = {
                    expanded = false
                    val file = ExportChooser.saveFile(
                        Strings.get("export.chooser.archive"), export.archiveName, ".json",
                    ) ?: return@HandOffMenuItem
                    jobs.run("export.busy.archive", "export.error.write") {
                        ExportArchiveDone(export, file).execute()
                    }
                })
            // Citations for this paper.
            HorizontalDivider()
            // This row is always enabled. Its detail line differs only by whether the paper is
            // local.
            HandOffMenuItem(Icons.Outlined.FormatQuote, "cite.menu.bibtex",
                enabled = true,
                detail = Strings.get(
                    if (state.paper.isLocal) "cite.menu.bibtex.detail.local"
                    else "cite.menu.bibtex.detail",
                ),
                onClick = {
                    expanded = false
                    jobs.run("cite.busy", "cite.error") {
                        ExportBibTexDone(export).execute()
                    }
                })
            // Recomputed when the paper, the bibliography revision, the key form or
            // the LaTeX keys change, so the row shows the key it will copy.
            val keyNow = remember(
                state.paper,
                PaperBibliography.revision,
                CitationKeyForm.current,
                LaTeXFamilyState.keys,
            ) { CitedRows.copiedKey(state.paper) }
            // The detail shows keyNow, so without the remember keys above it could show a stale
            // key after the key form changes.
            HandOffMenuItem(Icons.Outlined.Key, "cite.menu.key", enabled = true, detail = keyNow,
                onClick = {
                    expanded = false
                    jobs.run("cite.busy", "cite.error") { ExportCitationKeyDone(export).execute() }
                })
            // This row appears only when the LaTeX family is offered. It calls sendToLaTeX
            // directly rather than through jobs.run, so no spinner replaces the button.
            if (DesktopLaTeXFamily.isOffered()) {
                HandOffMenuItem(Icons.AutoMirrored.Outlined.Send, "latex.send",
                    enabled = true,
                    onClick = {
                        expanded = false
                        sendToLaTeX(state, null)
                    })
            }

            // Sending notes is behind the paywall.
            if (export.canSendNotes) {
                // The divider sits inside the condition, so it disappears together with the send
                // row.
                HorizontalDivider()
                // The subscription gate is checked on click, after the menu has closed. A refusal
                // returns before any job starts.
                HandOffMenuItem(Icons.AutoMirrored.Outlined.Send, "export.sendNotes",
                    enabled = ready,
                    onClick = {
                        expanded = false
                        if (!Paywall.require(Analytics.PaywallGate.SEND_NOTES)) return@HandOffMenuItem
                        jobs.run("export.busy.sendNotes", "export.error.sendNotes", true) {
                            ExportSendNotesDone(export).execute()
                        }
                    })
            }
        }
    }
}

/**
 * Marks the notes folder hint as used once a folder is set; otherwise offers the hint.
 */
internal fun offerNotesFolder() {
    // The hint is either recorded as used or offered, never both, depending on whether a folder is
    // already set.
    if (NotesFolder.folder != null) HintCenter.featureUsed(HintId.NOTES_FOLDER)
    else HintCenter.offer(HintId.NOTES_FOLDER)
}

/**
 * Copies the text to the system clipboard.
 */
internal fun toClipboard(text: String) {
    // The passed owner is null, so no ClipboardOwner is told when another program replaces these
    // contents.
    Toolkit.getDefaultToolkit().systemClipboard
        .setContents(StringSelection(text), null)
}
