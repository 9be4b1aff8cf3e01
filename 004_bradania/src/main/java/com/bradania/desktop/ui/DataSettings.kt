/*
 * Renders the Data settings: export and import rows, a busy spinner, an outcome notice, the import
 * preview dialog and then the figure-resolution choice. Both buttons go through run, which
 * disables them while a coroutine works and turns the result or any failure into a Notice. Export
 * asks for a folder and writes every open paper's data. Import asks for a .json file and stages
 * it, and a staged result parked in pending shows ImportDialog. Confirming hands the stage to
 * applyStaged, while dismissing, or leaving composition with a preview still up, releases its
 * session.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.desktop.export.DataArchive
import com.bradania.desktop.export.ExportChooser
import com.bradania.desktop.export.ImportDialog
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.reader.PaperSessions
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.AppPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings section for exporting the open papers' data and importing a data
 * archive. An import is staged first and shown as a preview; it is only
 * applied once the user confirms.
 */
@Composable
fun DataSettings(papers: suspend () -> List<OpenPaper> = { withContext(Dispatchers.IO) { loadOpenPapers() } }) {
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<Notice?>(null) }
    // Non-null exactly while the preview dialog is shown, and every path that clears it also takes
    // over releasing its session.
    var pending by remember { mutableStateOf<DataArchive.ImportStage.Staged?>(null) }

    // A staged import holds an open paper session; release it if this section
    // goes away while the preview is still pending.
    DisposableEffect(Unit) {
        onDispose {
            // This only releases a preview that is still pending. Confirm and dismiss both clear
            // pending first, so a session they already took over is never released again here.
            pending?.let { PaperSessions.release(it.session) }
        }
    }

    // Marks the section busy, runs the work off the composition and shows its
    // outcome; any failure becomes an error notice.
    fun run(block: suspend () -> Notice) {
        busy = true
        notice = null
        scope.launch {
            // runCatching catches every failure from block, export ones included, and always
            // reports it with the import error string.
            notice = runCatching { block() }
                .getOrElse { Notice(Strings.get("export.error.import"), true) }
            // Busy is reset after the notice is set, on success and on failure alike, so the
            // buttons come back enabled.
            busy = false
        }
    }

    // papers is a suspend lambda called inside run's coroutine, so the default loads the open
    // papers on the IO dispatcher at click time, not at composition.
    DataActionRow(
        titleKey = "settings.data.export",
        detailKey = "settings.data.export.detail",
        actionKey = "settings.data.export.action",
        enabled = !busy,
        onClick = remember(scope, papers) {
            {
                // A cancelled folder chooser returns null and starts nothing, so busy and the
                // current notice stay as they were.
                ExportChooser.directory(Strings.get("export.chooser.folder"))?.let { dir ->
                    run { exportNotice(DataArchive.exportAll(dir, papers())) }
                }
            }
        },
    )

    DataActionRow(
        titleKey = "settings.data.import",
        detailKey = "settings.data.import.detail",
        actionKey = "export.import.apply",
        enabled = !busy,
        onClick = remember(scope, papers) {
            {
                // The chooser filters on .json, and stageImport sets pending only when it gets a
                // staged result back.
                ExportChooser.openFile(Strings.get("export.chooser.import"), ".json")?.let { file ->
                    run { stageImport(papers, file) { pending = it } }
                }
            }
        },
    )

    // The spinner shows for as long as run's coroutine is working, between the rows and the
    // notice.
    if (busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)

    notice?.let { current ->
        Text(
            current.text,
            style = MaterialTheme.typography.bodyMedium,
            color = if (current.isError) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.primary
            },
        )
    }

    pending?.let { staged ->
        val confirm = remember(scope, staged) {
            {
                // Pending is cleared before the work starts, so the dialog closes right away and
                // applyStaged becomes the only path that releases this session.
                pending = null
                run {
                    applyStaged(staged)
                }
            }
        }
        val dismiss = remember(staged) {
            {
                // Cancelling releases the staged session here because applyStaged never runs for
                // it, and reports a CANCELLED outcome with zero imported.
                pending = null
                PaperSessions.release(staged.session)
                Analytics.importCompleted(Analytics.ImportKind.ARCHIVE, Analytics.ImportOutcome.CANCELLED, 0)
            }
        }
        ImportDialog(
            preview = staged.preview,
            onApply = confirm,
            onDismiss = dismiss,
        )
    }

    // The divider separates the data rows above from the figure-resolution setting below.
    HorizontalDivider(Modifier.padding(vertical = 4.dp))

    FigureDpiSetting()
}

/**
 * Gives three outcomes. Nothing written and nothing failed gives the plain none notice. Otherwise
 * the done notice reports the written count and the folder name, and it is flagged as an error
 * when any paper failed. Example: 3 written and 1 failed gives the done text with 3, shown in the
 * error color.
 */
internal fun exportNotice(result: DataArchive.Exported): Notice =
    if (result.written.isEmpty() && result.failed == 0) {
        Notice(Strings.get("settings.data.export.none"))
    } else {
        Notice(
            Strings.get("settings.data.export.done", result.written.size, result.dir.name),
            result.failed > 0,
        )
    }

/**
 * Apply a [DataArchive.ImportStage.Staged] import and report it. Releases the
 * staged session whether applying succeeds or fails.
 */
internal suspend fun applyStaged(staged: DataArchive.ImportStage.Staged): Notice {
    // The session is read before try, so finally can release it even when applyArchive throws.
    val session = staged.session
    try {
        // Analytics records a successful archive import before the session is updated and synced,
        // so a failure in the later steps still leaves an OK event counted.
        val result = staged.export.applyArchive(staged.preview)
        Analytics.importCompleted(Analytics.ImportKind.ARCHIVE, Analytics.ImportOutcome.OK, 1)
        if (result.inkMerged) session.markInkChanged()
        if (result.annotations > 0) session.noteArchiveImported()
        // The session syncs after ink and annotation changes are marked, so both are included. Any
        // exception from here still reaches the finally block, and run turns it into an error
        // notice.
        session.sync(true)
        // The ink variant of the message is chosen when ink was merged, and both variants report
        // the annotation count.
        return Notice(
            Strings.get(
                if (result.inkMerged) "export.done.importInk" else "export.done.import",
                result.annotations,
            ),
        )
    } finally {
        // The finally block releases the session on success and on failure. Confirm clears pending
        // before this runs, so onDispose cannot release the same session a second time.
        PaperSessions.release(session)
    }
}

/**
 * One settings row: the title and detail text take the remaining width, and the action button sits
 * at the end, disabled while enabled is false.
 */
@Composable
private fun DataActionRow(
    titleKey: String,
    detailKey: String,
    actionKey: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RowText(Strings.get(titleKey), Strings.get(detailKey), Modifier.weight(1f))
        OutlinedButton(onClick = onClick, enabled = enabled) { Text(Strings.get(actionKey)) }
    }
}


// ─── Figure resolution ───────────────────────────────────────────────────────

/**
 * The figure-export resolution, picked from [AppPrefs.FIGURE_DPI_CHOICES] and
 * stored through [AppPrefs.updateFigureDpi].
 */
@Composable
internal fun FigureDpiSetting() {
    SectionTitle(Strings.get("settings.figureDpi"))
    // Each dpi choice is paired with its label, e.g. 300 becomes "300 dpi". Selecting one calls
    // AppPrefs.updateFigureDpi directly, and selected is read from AppPrefs.figureDpi.
    ChoiceRow(
        title = Strings.get("settings.figureDpi.resolution"),
        detail = Strings.get("settings.figureDpi.detail"),
        choices = AppPrefs.FIGURE_DPI_CHOICES.map { it to "$it dpi" },
        selected = AppPrefs.figureDpi,
        onSelect = AppPrefs::updateFigureDpi,
    )
}

/**
 * Stages the archive [file] through [ImportArchiveNotice]: a staged import goes to [onStaged] for
 * the confirm dialog; anything else ends the attempt with its notice.
 */
private suspend fun stageImport(
    papers: suspend () -> List<OpenPaper>,
    file: java.io.File,
    onStaged: (DataArchive.ImportStage.Staged) -> Unit,
): Notice {
    // The stage lands in a fresh local state holder, not in the composable's pending, and is
    // handed to onStaged only after ImportArchiveNotice has returned.
    val held = mutableStateOf<DataArchive.ImportStage.Staged?>(null)
    // ImportArchiveNotice is built and invoked in one step. A null result falls back to the
    // generic staged notice below.
    val ended = ImportArchiveNotice(papers, file, held)()
    held.value?.let(onStaged)
    return ended ?: Notice(Strings.get("settings.data.import.staged"))
}
