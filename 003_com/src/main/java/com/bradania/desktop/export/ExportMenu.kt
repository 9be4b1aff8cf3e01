/*
 * Renders the reader's export dropdown: an icon button opens a menu of export and citation
 * actions, and a small spinner takes the button's place whenever jobs.busy is non-null. Each row
 * first collapses the menu and then, where a target is needed, asks ExportChooser for a folder or
 * save path. Only when a choice comes back does it hand a lambda to jobs.run, together with a
 * busy-message key and an error key. Rows are enabled from two derived flags: ready (a document is
 * loaded) and annotated (ready and an annotation doc is loaded). Figure extraction and sending
 * notes must pass paywall checks before any job starts.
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
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.help.HintId
import com.bradania.mendeley.observability.Analytics

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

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
    // Menu visibility is local, remembered state. Every row sets it to false before doing anything
    // else, so the menu is closed whether or not the user goes on to pick a target.
    var expanded by remember { mutableStateOf(initiallyExpanded) }
    // With no document loaded the button is disabled, so the menu cannot be opened from it,
    // although initiallyExpanded = true still shows the menu.
    val ready = state.document != null
    // For example, a loaded document whose annotations.doc is null leaves the package and archive
    // rows disabled, while PDF, notes and figures stay enabled.
    val annotated = ready && state.annotations.doc != null

    Box {
        // The busy check comes first, so while any job runs the button is not shown and cannot be
        // clicked.
        when {
            // A spinner takes the button's place while a job runs.
            jobs.busy != null -> Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                // The 20dp spinner is centred in a fixed 40dp box.
                CircularProgressIndicator(
                    Modifier.size(20.dp),
                    strokeWidth = 2.dp,
                )
            }

            else -> IconTip(
                label = Strings["export.menu"],
                modifier = Modifier.hintAnchor(HintId.NOTES_FOLDER),
            ) {
                // A click only opens the menu; the rows do the work.
                IconButton(onClick = { expanded = true }, enabled = ready) {
                    Icon(
                        exportIcon,
                        null,
                        Modifier.size(Dims.IconSmall),
                        tint = LocalAccent.current,
                    )
                }
            }
        }

        // The dropdown stays composed in both branches above, so its state is independent of the
        // spinner swap.
        DropdownMenu(expanded, onDismissRequest = { expanded = false }) {
            HandOffMenuItem(
                Icons.Outlined.FolderZip,
                "export.package",
                enabled = annotated,
            ) {
                expanded = false
                // A null result from the chooser, such as a cancelled dialog, makes ?.let skip the
                // job entirely, so nothing is written and no busy state is set.
                ExportChooser.directory(Strings["export.chooser.folder"])
                    ?.let { folder ->
                        jobs.run("export.busy.package", "export.error.write") {
                            exportPackage(export, folder)
                        }
                    }
            }
            HandOffMenuItem(Icons.Outlined.PictureAsPdf, "export.pdf", enabled = ready) {
                expanded = false
                // The save dialog is given a title, export.annotatedPdfName as the suggested name,
                // and ".pdf" as the extension.
                ExportChooser.saveFile(
                    Strings["export.chooser.pdf"],
                    export.annotatedPdfName,
                    ".pdf",
                )?.let { target ->
                    jobs.run("export.busy.pdf", "export.error.pdf") { exportPdf(export, target) }
                }
            }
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
                // The paywall check runs after the menu closes. If it returns false, no folder
                // chooser is shown at all.
                expanded = false
                // Figure extraction is behind the paywall unless the paper is on a free surface.
                if (Paywall.requirePaidSurface(
                        Analytics.PaywallGate.EXTRACT,
                        freeSurface = Paywall.isFreeSurface(state.paper),
                    )
                ) {
                    // Both a chosen folder and a non-null state.document are needed. The document
                    // is read again at click time, so if it is null by then the folder is picked
                    // but no job runs.
                    ExportChooser.directory(Strings["export.chooser.folder"])
                        ?.let { folder ->
                            state.document?.let { doc ->
                                jobs.run("export.busy.figures", "export.error.write") {
                                    exportFigures(export, folder, doc)
                                }
                            }
                        }
                }
            }
            HandOffMenuItem(
                Icons.Outlined.Archive,
                "export.archive",
                enabled = annotated,
            ) {
                expanded = false
                // The archive is written as a ".json" file under export.archiveName.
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
            // The citation rows are always enabled, even when no document is loaded. The detail
            // text key switches on state.paper.isLocal().
            HandOffMenuItem(
                Icons.Outlined.FormatQuote,
                "cite.menu.bibtex",
                enabled = true,
                detail = Strings[
                    if (state.paper.isLocal()) "cite.menu.bibtex.detail.local" else "cite.menu.bibtex.detail",
                ],
            ) {
                expanded = false
                // Both citation rows share the "cite.busy" and "cite.error" keys.
                jobs.run("cite.busy", "cite.error") { citeBibtex(export) }
            }
            // The shown key is recomputed when the paper, the bibliography revision or the key form changes.
            val bibliographyRevision = PaperBibliography.revision
            val keyForm = CitationKeyForm.current
            // CitationKeys.cite runs only when one of the three remember keys changes, not on
            // every recomposition of the open menu.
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
            // Sending notes is behind the paywall and runs with network consent.
            if (export.canSendNotes) {
                // This divider appears only together with the send row, so the menu has no
                // trailing divider when export.canSendNotes is false.
                HorizontalDivider()
                HandOffMenuItem(
                    Icons.AutoMirrored.Outlined.Send,
                    "export.sendNotes",
                    enabled = ready,
                ) {
                    expanded = false
                    // If the paywall returns false, the click ends here with the menu already
                    // closed.
                    if (Paywall.require(Analytics.PaywallGate.SEND_NOTES)) {
                        // This is the only job in the menu started with networkConsent = true.
                        jobs.run("export.busy.sendNotes", "export.error.sendNotes", networkConsent = true) {
                            sendNotes(export)
                        }
                    }
                }
            }
        }
    }
}

/** Marks the notes-folder hint as used when a folder is already set, otherwise offers it. */
private fun offerNotesFolder() {
    // A set notes folder counts as the feature being used. Otherwise the hint is offered instead.
    if (NotesFolder.folder != null) {
        HintCenter.featureUsed(HintId.NOTES_FOLDER)
    } else {
        HintCenter.offer(HintId.NOTES_FOLDER)
    }
}

/** Copies [text] to the system clipboard. */
private fun toClipboard(text: String) {
    // Passing null as the owner means no ClipboardOwner is told when other content later replaces
    // this text.
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
}
