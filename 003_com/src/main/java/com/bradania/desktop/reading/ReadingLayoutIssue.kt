package com.bradania.desktop.reading

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.bradania.desktop.export.ExportChooser
import com.bradania.desktop.export.HandOffNotice
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.mendeley.reading.ReadingLayoutIssueReport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Build a [ReadingLayoutIssueReport.Row] from a displayed reading item. */
fun ReadingItem.layoutIssueRow(): ReadingLayoutIssueReport.Row = ReadingLayoutIssueReport.Row(
    id = id,
    kind = ReadingLayoutIssueReport.kindName(type, level),
    sourcePage = sourcePage,
    sourceBlockId = sourceBlockId,
    text = text,
    captionText = captionText,
    equationNumber = equationNumber,
    continuesIntoNext = continuesIntoNext,
)

/**
 * Assemble the layout-issue log from the cached reading AST plus the displayed
 * items, then save it via a file picker in the background. No-op until the reading
 * AST has loaded or when the picker is cancelled.
 */
fun ReadingSurfaceModel.saveLayoutIssueLog() {
    // Returns early until the reading AST has loaded, so no picker is shown.
    val ast = state.readingAstJson ?: return
    // Rows are taken from the items as currently displayed, in their current order, before the
    // picker opens.
    val rows = items.map { it.layoutIssueRow() }
    val meta = ReadingLayoutIssueReport.Meta(
        appVersion = "2.1.2",
        appBuild = "1",
        osVersion = System.getProperty("os.version").orEmpty(),
        deviceModel = "${DesktopPlatform.osFolder} ${DesktopPlatform.arch}",
        fileId = state.paper.fileId,
        pdfPageCount = state.pageCount,
        platform = "linux",
    )
    // The file name uses opaqueId instead of the raw fileId. The full fileId is still stored in
    // meta as documentFingerprint.
    val suggestedName = "reading-mode-${ReadingLayoutIssueReport.opaqueId(state.paper.fileId)}.json"
    // Returns null when the picker is cancelled, so the function leaves before any background work
    // starts or anything is written.
    val dest = ExportChooser.saveFile(Strings.get("reading.layoutIssue.report"), suggestedName, ".json") ?: return
    state.handOff.run(
        busyKey = "reading.layoutIssue.busy",
        failureKey = "reading.layoutIssue.failed",
    ) {
        // The report is built off the UI thread on the Default dispatcher, and the file is written
        // on IO. The dialog closes before this work runs, and handOff reports a failure through
        // failedKey.
        val report = withContext(Dispatchers.Default) {
            ReadingLayoutIssueReport.build(ast, rows, meta)
        }
        withContext(Dispatchers.IO) {
            // Indenting by 2 keeps the saved log readable when it is opened by hand.
            dest.writeText(report.toString(2))
        }
        HandOffNotice(
            text = Strings.get("export.done.file", dest.name),
            reveal = dest.parentFile,
        )
    }
}

/**
 * Consent sheet shown before saving a layout-issue log: [onSave] proceeds to the
 * save, [onDismiss] closes it without writing anything.
 */
@Composable
fun LayoutIssueConsentDialog(onSave: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onSave) { Text(Strings.get("reading.layoutIssue.save")) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(Strings.get("common.cancel")) }
        },
        title = { Text(Strings.get("reading.layoutIssue.title")) },
        text = { Text(Strings.get("reading.layoutIssue.consent")) },
    )
}
