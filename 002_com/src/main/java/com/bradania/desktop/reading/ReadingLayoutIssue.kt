/*
 * Exports a reading-mode layout issue report. It turns the rendered reading items into report rows
 * and pairs them with the AST from the stored reading envelope and with app and device metadata.
 * The user then picks where to save it. Only after a target is chosen do the fingerprint lookup,
 * the report build and the file write run inside state.handOff.run. The build runs on
 * Dispatchers.Default and the write on Dispatchers.IO, ending in a notice that reveals the
 * target's folder. The consent dialog only reports the choice through its callbacks.
 */
package com.bradania.desktop.reading

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import com.bradania.desktop.export.ExportChooser
import com.bradania.desktop.export.HandOffNotice
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.zotero.observability.LayoutFingerprintReporter
import com.bradania.zotero.reading.ReadingItem
import com.bradania.mendeley.reading.ReadingLayoutIssueReport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

/**
 * Copies one ReadingItem field for field into a report row; only kind is derived, from type and
 * level via kindName.
 */
fun ReadingItem.layoutIssueRow() = ReadingLayoutIssueReport.Row(
    id = id,
    kind = ReadingLayoutIssueReport.kindName(type, level),
    sourcePage = sourcePage,
    sourceBlockId = sourceBlockId,
    text = text,
    captionText = captionText,
    equationNumber = equationNumber,
    continuesIntoNext = continuesIntoNext,
)

/** 阅读层问题日志:把当前阅读 AST、渲染项锚点与版面指纹写入由用户自选位置另存的 JSON 文件。 */
internal fun ReadingSurfaceModel.saveLayoutIssueLog() {
    // If there is no envelope, or it is not JSON with an "ast" string, the export stops silently
    // before any save dialog opens.
    val envelope = state.readingEnvelope ?: return
    val ast = runCatching {
        JSONObject(envelope).getString("ast")
    }.getOrNull() ?: return
    // 源占位(无 text,如图)也随渲染项全量写入锚点。
    val rows = items.map { it.layoutIssueRow() }
    val meta = ReadingLayoutIssueReport.Meta(
        appVersion = "2.5.9",
        appBuild = "1",
        osVersion = System.getProperty("os.version").orEmpty(),
        // 操作系统目录名 + 架构。
        deviceModel = "${DesktopPlatform.osFolder} ${DesktopPlatform.arch}",
        // 与指纹同源(同一 fileId)。
        fileId = state.paper.fileId,
        pdfPageCount = state.pageCount,
        platform = "zotero-windows",
    )
    // The default file name is built from opaqueId of the fileId, not from the raw fileId.
    val suggested = "reading-mode-${ReadingLayoutIssueReport.opaqueId(state.paper.fileId)}.json"
    // A cancelled save dialog returns null, which ends the export with nothing written.
    val target = ExportChooser.saveFile(Strings.get("reading.layoutIssue.report"), suggested, ".json")
        ?: return
    // 先取指纹,再在同一异步任务中生成并写入报告。
    state.handOff.run(
        busyKey = "reading.layoutIssue.busy",
        failureKey = "reading.layoutIssue.failed",
    ) {
        // The fingerprint may be null, in which case the report is saved without a "fingerprint"
        // key.
        val fp = LayoutFingerprintReporter.fingerprint(state.paper.fileId)
        val report = withContext(Dispatchers.Default) {
            ReadingLayoutIssueReport.build(ast, rows, meta).also { r -> fp?.let { r.put("fingerprint", it.jsonObject()) } }
        }
        // saveReport indents by two spaces, and writeText replaces any existing file at the
        // target.
        withContext(Dispatchers.IO) { saveReport(target, report) }
        HandOffNotice(text = Strings.get("export.done.file", target.name), reveal = target.parentFile)
    }
}

/** Writes [report] to [target], indented so it reads well by hand. */
private fun saveReport(target: File, report: JSONObject) = target.writeText(report.toString(2))

/** 同意弹窗:说明报告包含的内容,确认后「另存」(用户自选位置),取消则不导出。 */
@Composable
internal fun LayoutIssueConsentDialog(onSave: () -> Unit, onDismiss: () -> Unit) {
    // Dismissing the dialog from outside behaves like Cancel, because both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onSave) { Text(Strings.get("reading.layoutIssue.save")) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(Strings.get("library.cancel")) } },
        title = { Text(Strings.get("reading.layoutIssue.title")) },
        text = {
            Text(
                Strings.get("reading.layoutIssue.body"),
                style = MaterialTheme.typography.bodyMedium,
                maxLines = Int.MAX_VALUE,
                overflow = TextOverflow.Visible,
            )
        },
    )
}
