/*
 * Renders the reader's export button and its dropdown, and defines the suspend jobs that the rows
 * hand off. While HandOffJobs reports a busy job, a spinner replaces the button; otherwise the
 * button opens the menu once a document is loaded. Each row closes the menu, asks for a file or
 * folder where it needs one and passes any paywall check. It then calls jobs.run with a busy key,
 * an error key and one of the private functions below. Those functions write or copy, record
 * analytics only after their main work returns, and build a HandOffNotice with a message and,
 * where there is one, a folder to reveal.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bradania.desktop.cite.CitationKeyForm
import com.bradania.desktop.cite.CitationKeys
import com.bradania.desktop.cite.PaperBibliography
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.reader.ReaderState
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.desktop.ui.help.IconTip
import com.bradania.desktop.ui.help.hintAnchor
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.help.HintId
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.pdf.OpenPdfDocument

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File

/**
 * The export menu: one [HandOffMenuItem] row per export or citation handoff, each closing the
 * menu and handing its work to [HandOffJobs.run].
 */
@Composable
fun ExportMenu(
    state: ReaderState,
    export: PaperExport,
    jobs: HandOffJobs,
    /** Whether the menu starts open. */
    initiallyExpanded: Boolean = false,
) {
    // Remembered across recompositions; every row sets it to false before starting its work.
    var expanded by remember { mutableStateOf(initiallyExpanded) }
    // Most rows, and the button that opens the menu, depend on an open PDF document.
    val ready = state.document != null
    // Package and archive need both a document and loaded annotations. The other exports need only
    // the document.
    val annotated = ready && state.annotations.doc != null

    // The Box is the parent of both the button and the DropdownMenu, so the menu opens at the
    // button's position.
    Box {
        when {
            // A spinner takes the button's place while a job runs.
            jobs.busy != null -> Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    Modifier.size(20.dp),
                    strokeWidth = 2.dp,
                )
            }

            else -> IconTip(
                label = Strings["export.menu"],
                modifier = Modifier.hintAnchor(HintId.NOTES_FOLDER),
            ) {
                // The menu is opened only from this button, which stays disabled until a document
                // is loaded. The citation rows are enabled regardless.
                IconButton(onClick = { expanded = true }, enabled = ready) {
                    Icon(Icons.Outlined.Upload, contentDescription = Strings["export.menu"])
                }
            }
        }

        // Dismissing the menu without picking a row only closes it and starts no job.
        DropdownMenu(expanded, onDismissRequest = { expanded = false }) {
            HandOffMenuItem(
                Icons.Outlined.FolderZip,
                "export.package",
                enabled = annotated,
            ) {
                // Each item closes the menu first, so the file chooser does not open over an open
                // dropdown.
                expanded = false
                // A cancelled chooser returns null, and then no job is started.
                ExportChooser.directory(Strings["export.chooser.folder"])
                    ?.let { folder ->
                        jobs.run("export.busy.package", "export.error.write") {
                            // This suspend lambda is the job, and the HandOffNotice it returns is
                            // what jobs.run receives.
                            exportPackage(export, folder)
                        }
                    }
            }
            // Unlike the package and archive rows, this one needs only a loaded document.
            HandOffMenuItem(Icons.Outlined.PictureAsPdf, "export.pdf", enabled = ready) {
                expanded = false
                // The suggested name comes from the export object, and the chooser is given the
                // ".pdf" extension.
                ExportChooser.saveFile(
                    Strings["export.chooser.pdf"],
                    export.annotatedPdfName,
                    ".pdf",
                )?.let { target ->
                    jobs.run("export.busy.pdf", "export.error.pdf") { exportPdf(export, target) }
                }
            }
            // Notes go to a chosen folder, and the job is queued only if a folder was picked.
            HandOffMenuItem(Icons.Outlined.Description, "export.notes", enabled = ready) {
                expanded = false
                ExportChooser.directory(Strings["export.chooser.folder"])
                    ?.let { folder ->
                        jobs.run("export.busy.notes", "export.error.write") {
                            exportNotes(export, folder)
                        }
                    }
            }
            HandOffMenuItem(Icons.Outlined.Image, "export.figures", enabled = ready) {
                expanded = false
                // Figure extraction is behind the paywall unless the paper is on a free surface.
                if (Paywall.requirePaidSurface(
                        Analytics.PaywallGate.EXTRACT,
                        freeSurface = Paywall.isFreeSurface(state.paper),
                    )
                ) {
                    // Reached only when requirePaidSurface returned true; a refusal opens no
                    // chooser and starts no job.
                    ExportChooser.directory(Strings["export.chooser.folder"])
                        ?.let { folder ->
                            state.document?.let { doc ->
                                jobs.run("export.busy.figures", "export.error.write") {
                                    // state.document is read again after the chooser returns; if
                                    // it has become null, no job starts.
                                    exportFigures(export, folder, doc)
                                }
                            }
                        }
                }
            }
            // Like the package row, enabled only once annotations have loaded.
            HandOffMenuItem(
                Icons.Outlined.Archive,
                "export.archive",
                enabled = annotated,
            ) {
                expanded = false
                // The archive is offered as a ".json" file under the export's archive name.
                ExportChooser.saveFile(
                    Strings["export.chooser.archive"],
                    export.archiveName,
                    ".json",
                )?.let { target ->
                    jobs.run("export.busy.archive", "export.error.write") {
                        exportArchive(export, target)
                    }
                }
            }

            // Citation handoffs, set apart from the exports by a divider.
            HorizontalDivider()
            // The detail text differs for local papers. The row stays enabled either way.
            HandOffMenuItem(
                Icons.Outlined.FormatQuote,
                "cite.menu.bibtex",
                enabled = true,
                detail = Strings[
                    if (state.paper.isLocal) "cite.menu.bibtex.detail.local" else "cite.menu.bibtex.detail",
                ],
            ) {
                expanded = false
                // Both citation items share one busy key and one error key.
                jobs.run("cite.busy", "cite.error") { citeBibtex(export) }
            }
            // The shown key is recomputed when the paper, the bibliography revision or the key form changes.
            val bibliographyRevision = PaperBibliography.revision
            // Read here so the values can be used as remember keys just below.
            val keyForm = CitationKeyForm.current
            // CitationKeys.cite reads only state.paper. The revision and key form are keys so that
            // a bibliography edit or a key-form switch shows a new key without reopening the
            // reader.
            val citationKey = remember(state.paper, bibliographyRevision, keyForm) { CitationKeys.cite(state.paper) }
            HandOffMenuItem(
                Icons.Outlined.Key,
                "cite.menu.key",
                enabled = true,
                detail = citationKey,
            ) {
                expanded = false
                jobs.run("cite.busy", "cite.error") { citeKey(export) }
            }
            // Sending notes is behind the paywall.
            if (export.canSendNotes) {
                // The divider appears only together with the send row, so no trailing divider is
                // left when sending is unavailable.
                HorizontalDivider()
                // Enabled like the other document rows, and also gated by the paywall when
                // clicked.
                HandOffMenuItem(
                    Icons.AutoMirrored.Outlined.Send,
                    "export.sendNotes",
                    enabled = ready,
                ) {
                    expanded = false
                    // The paywall is checked after the menu closes. A refusal starts no job, so
                    // the spinner never shows.
                    if (Paywall.require(Analytics.PaywallGate.SEND_NOTES)) {
                        // A failure of the provider call appends its classified reason.
                        jobs.run("export.busy.sendNotes", "export.error.sendNotes", fromMendeley = true) {
                            sendNotes(export)
                        }
                    }
                }
            }
        }
    }
}

/** Everything the paper carries, written into one folder. */
private suspend fun exportPackage(export: PaperExport, dir: File): HandOffNotice {
    // The write comes first, so if it throws, no completion is recorded and no notice is returned.
    val files = export.writePackage(dir)
    Analytics.exportCompleted(Analytics.ExportKind.PACKAGE)
    // The count comes from the export's notes, while the notice below reports files.size.
    Analytics.notesExported(export.notes.noteCount, false)
    // The notice counts files written, not notes.
    return HandOffNotice(Strings.get("export.done.folder", files.size, dir.name), reveal = dir)
}

/** The paper with its annotations, written where you asked. */
private suspend fun exportPdf(export: PaperExport, file: File): HandOffNotice {
    // If writing throws, neither analytics nor a notice follows.
    export.writeAnnotatedPdf(file)
    Analytics.exportCompleted(Analytics.ExportKind.PACKAGE)
    // The folder shown is the parent, which can be null for a bare relative file name.
    return HandOffNotice(Strings.get("export.done.file", file.name), reveal = file.parentFile)
}

/** Notes as plain files in one folder. */
private suspend fun exportNotes(export: PaperExport, dir: File): HandOffNotice {
    // The folder count in the notice comes from the files actually written, not from noteCount.
    val files = export.writeNotes(dir)
    Analytics.notesExported(export.notes.noteCount, false)
    // Three files written into a folder named notes fill export.done.folder with 3 and notes.
    return HandOffNotice(Strings.get("export.done.folder", files.size, dir.name), reveal = dir)
}

/** The figures and tables on their own. */
private suspend fun exportFigures(export: PaperExport, dir: File, document: OpenPdfDocument): HandOffNotice {
    // Analytics is recorded before the empty check, so a paper with no figures still counts as a
    // completed export.
    val result = export.writeFigures(dir, document)
    Analytics.exportCompleted(
        Analytics.ExportKind.FIGURES,
        Analytics.ExportScope.PAPER,
        1,
        result.written.size,
        result.written.isEmpty(),
        false,
    )
    // Nothing found and nothing failed: no folder to show.
    if (result.written.isEmpty() && result.failed == 0) {
        // No reveal folder is given, since nothing was written.
        return HandOffNotice(Strings.get("export.done.figures.none"))
    }
    // The check suffix is added only when needsCheck is above zero, with a space before it.
    val message =
        Strings.get("export.done.figures", result.figures, result.tables, result.dir.name) +
            if (result.needsCheck > 0) " " + Strings.get("export.done.figures.check", result.needsCheck) else ""
    // With figures 4, tables 2 and needsCheck 1 the message is the figures text, a space and the
    // check text for 1; with needsCheck 0 only the figures text is shown. A run where nothing was
    // written but some items failed also comes here and reveals result.dir.
    return HandOffNotice(message, reveal = result.dir)
}

/** The archive, written where you asked; no archive back means it couldn't be loaded. */
private suspend fun exportArchive(export: PaperExport, file: File): HandOffNotice {
    val archive = export.writeArchive(file)
    // A null archive means the paper could not be loaded, so the result is an error notice with no
    // folder to reveal.
    return if (archive != null) {
        // Completion is recorded only on success.
        Analytics.exportCompleted(Analytics.ExportKind.ARCHIVE)
        HandOffNotice(Strings.get("export.done.file", file.name), reveal = file.parentFile)
    } else {
        HandOffNotice(Strings.get("export.error.loading"), isError = true)
    }
}

/** The BibTeX entry, copied to the clipboard; the notice says whether the record was complete. */
private suspend fun citeBibtex(export: PaperExport): HandOffNotice {
    // cited.complete later picks between the full and the basic done message.
    val cited = export.bibTeX()
    // The text is copied before analytics and the hint run, so a throw in either still leaves the
    // clipboard filled.
    toClipboard(cited.text)
    Analytics.featureUsed(Analytics.Feature.COPY_BIBTEX, Analytics.Via.MENU, Analytics.Surface.PDF)
    // The notes folder is offered after copying, so the clipboard is already filled.
    offerNotesFolder()
    return HandOffNotice(Strings.get(if (cited.complete) "cite.done.bibtex" else "cite.done.bibtex.basic"))
}

/** The citation key, copied to the clipboard. */
private suspend fun citeKey(export: PaperExport): HandOffNotice {
    // The key text is shown in the notice as well as copied.
    val cited = export.citationKey()
    toClipboard(cited.text)
    Analytics.featureUsed(Analytics.Feature.COPY_CITATION_KEY, Analytics.Via.MENU, Analytics.Surface.PDF)
    // The notes-folder hint follows the copy, as it does after BibTeX.
    offerNotesFolder()
    // The notice repeats the same text that was just copied.
    return HandOffNotice(Strings.get("cite.done.key", cited.text))
}

/** Sends the paper's notes to Zotero as a child note. */
private suspend fun sendNotes(export: PaperExport): HandOffNotice {
    // If sending throws, nothing is recorded and no notice is returned.
    export.sendNotesToZotero()
    Analytics.notesSentToZotero(export.notes.noteCount)
    // Returned only after sendNotesToZotero and the analytics call both complete.
    return HandOffNotice(Strings.get("export.done.sendNotes"))
}

/** Marks the notes-folder hint as used when a folder is already set, otherwise offers it. */
private fun offerNotesFolder() {
    // With a notes folder already set, the hint counts as used instead of being offered.
    if (NotesFolder.folder != null) {
        HintCenter.featureUsed(HintId.NOTES_FOLDER)
    } else {
        // Offered only when no notes folder is set.
        HintCenter.offer(HintId.NOTES_FOLDER)
    }
}

/** Copies [text] to the system clipboard. */
private fun toClipboard(text: String) {
    // No clipboard owner is passed, so no callback is made when the contents are replaced.
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
}
