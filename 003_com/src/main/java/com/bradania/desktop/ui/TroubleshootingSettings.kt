/*
 * Builds the Troubleshooting settings page as Compose UI driven by a Troubleshooting model: each
 * row reads model state (stats, exporting, rebuilding, exportOutcome, checkResults) and its button
 * calls back into the model. Clearing the structure cache and rebuilding the index first set a
 * local confirm value, and the model method runs only from the confirm button in
 * TroubleshootConfirmDialog. The support bundle goes through a DiagnosticSendDialog, then a
 * save-file chooser, then model.export, and ExportOutcomeLine reports the result. Stats are
 * refreshed whenever the model or the active account changes, and stay null until then, which the
 * rows treat as not yet loaded.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.bradania.desktop.diagnostics.DiagnosticBundle
import com.bradania.desktop.diagnostics.FileLog
import com.bradania.desktop.diagnostics.Troubleshooting
import com.bradania.desktop.export.ExportChooser
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.diagnostics.DiagnosticSendModel
import com.bradania.mendeley.mendeley.AccountStore

/**
 * Settings -> Troubleshooting: support bundle export, logs, diagnostics and
 * maintenance of local data.
 */
@Composable
fun TroubleshootingSettings(model: Troubleshooting) {
    // Keyed on both the model and the active account id, so switching accounts reloads the stats
    // instead of showing the previous account's numbers.
    LaunchedEffect(model, AccountStore.activeIdOrAnonymous) { model.refresh() }
    // Holds at most one pending confirmation; null means no dialog, and the dialog's onDismiss
    // sets it back to null.
    var confirm by remember { mutableStateOf<TroubleshootConfirm?>(null) }
    val stats = model.stats
    val locale = Strings.locale

    Text(
        Strings.get("troubleshoot.note"),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )

    SectionTitle(Strings.get("troubleshoot.section.support"))
    // Each click asks the model for a fresh send model; while this is non-null the send dialog at
    // the end of the page is shown.
    var send by remember { mutableStateOf<DiagnosticSendModel?>(null) }
    ActionRow(
        title = Strings.get("diagnostics.send"),
        detail = Strings.get("diagnostics.send.contents"),
        action = Strings.get("diagnostics.send.action"),
        busy = model.exporting,
        onClick = { send = model.newSend() },
    )
    // Sits directly under the send row, so the running, saved or failed state of the bundle
    // appears next to the action that started it.
    ExportOutcomeLine(model)
    ActionRow(
        title = Strings.get("troubleshoot.logs"),
        detail = Strings.get("settings.logs", FileLog.dir.absolutePath),
        action = Strings.get("troubleshoot.logs.open"),
        enabled = Troubleshooting.canOpenFolders,
        onClick = { model.openFolder(FileLog.dir) },
    )
    // A plain heading row with no detail, placed above the self-check.
    RowText(Strings.get("troubleshoot.check"), null, Modifier.padding(top = 4.dp))
    // False means opening the page does not start the check; the user has to press its run button.
    DiagnosticsSection(model, false)

    HorizontalDivider(Modifier.padding(vertical = 4.dp))
    SectionTitle(Strings.get("troubleshoot.section.data"))

    // Structure cache.
    ActionRow(
        title = Strings.get("troubleshoot.structureCache"),
        detail = stats?.let {
            // Until stats load, the detail is null and the row's button stays disabled because the
            // byte count falls back to 0.
            Strings.get(
                "troubleshoot.structureCache.detail",
                Troubleshooting.formatBytes(it.structureCacheBytes, locale),
            )
        },
        action = Strings.get("troubleshoot.clear"),
        enabled = (stats?.structureCacheBytes ?: 0) > 0,
        busy = model.clearingCache,
        onClick = { confirm = TroubleshootConfirm.CLEAR_STRUCTURE_CACHE },
    )

    // Semantic index. No detail until stats are loaded; an empty index gets
    // its own line instead of a zero size.
    val rebuilding = model.rebuilding
    ActionRow(
        title = Strings.get("troubleshoot.index"),
        detail = when {
            // A running rebuild takes priority over stats, so the row shows (done, total) progress
            // even if stats are null.
            rebuilding != null ->
                Strings.get("crosspaper.indexing", rebuilding.first, rebuilding.second)
            // Past this branch stats is smart-cast to non-null for the branches below.
            stats == null -> null
            // Checked before the size format, so an empty index reads as its own message rather
            // than zero papers and zero bytes.
            stats.index.papers == 0 -> Strings.get("troubleshoot.index.empty")
            else -> Strings.get(
                "troubleshoot.index.detail",
                stats.index.papers,
                stats.index.pages,
                Troubleshooting.formatBytes(stats.index.bytes, locale),
            )
        },
        action = Strings.get("troubleshoot.index.rebuild"),
        enabled = stats != null,
        busy = rebuilding != null,
        onClick = { confirm = TroubleshootConfirm.REBUILD_INDEX },
    )
    // Rebuild progress as (done, total).
    if (rebuilding != null) {
        // A total of 0 would make 0f/0f give NaN, so it maps to 0; for example (3, 12) gives 0.25.
        LinearProgressIndicator(
            progress = {
                if (rebuilding.second == 0) 0f
                else rebuilding.first.toFloat() / rebuilding.second.toFloat()
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }

    // Set-aside imports; this row only opens their folder.
    ActionRow(
        title = Strings.get("troubleshoot.setAside"),
        detail = stats?.let {
            // File count and formatted size of set-aside imports; the button needs at least one
            // file and a platform that can open folders.
            Strings.get(
                "troubleshoot.setAside.detail",
                it.setAsideFiles,
                Troubleshooting.formatBytes(it.setAsideBytes, locale),
            )
        },
        action = Strings.get("export.showFolder"),
        enabled = (stats?.setAsideFiles ?: 0) > 0 && Troubleshooting.canOpenFolders,
        onClick = { model.openSetAsideFolder() },
    )

    // Ink holds; the action recreates the handwriting.
    val inkHolds = stats?.inkHolds ?: 0
    // The row is omitted entirely when there are no ink holds or stats are not loaded yet.
    if (inkHolds > 0) {
        ActionRow(
            title = Strings.get("troubleshoot.inkHolds", inkHolds),
            detail = Strings.get("troubleshoot.inkHolds.detail"),
            action = Strings.get("troubleshoot.inkHolds.action"),
            onClick = { model.recreateHandwriting() },
        )
    }

    // The dialog receives a callback that clears confirm, which both of its buttons and an outside
    // dismiss invoke.
    confirm?.let { TroubleshootConfirmDialog(it, model) { confirm = null } }
    // onExportFile clears send before opening the chooser, so the dialog closes first; a null
    // chooser result (cancelled) exports nothing.
    send?.let { m ->
        DiagnosticSendDialog(
            model = m,
            onExportFile = {
                send = null
                ExportChooser.saveFile(
                    title = Strings.get("troubleshoot.bundle.chooser"),
                    suggestedName = DiagnosticBundle.suggestedName(),
                    extension = ".zip",
                )?.let { model.export(it) }
            },
            onClose = { send = null },
        )
    }
}

/**
 * Confirm closes the dialog before dispatching on the enum, so the dialog is gone while the model
 * works; title, body and button text all come from keys on the enum value.
 */
@Composable
fun TroubleshootConfirmDialog(
    confirm: TroubleshootConfirm,
    model: Troubleshooting,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                onDismiss()
                when (confirm) {
                    TroubleshootConfirm.CLEAR_STRUCTURE_CACHE -> model.clearStructureCache()
                    TroubleshootConfirm.REBUILD_INDEX -> model.rebuildIndex()
                }
            }) { Text(Strings.get(confirm.actionKey)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { cancelLabel() } },
        title = { Text(Strings.get(confirm.titleKey)) },
        text = { Text(Strings.get(confirm.bodyKey)) },
    )
}

/** Where the last support-bundle export landed, with the folder a click away. */
@Composable
private fun ExportOutcomeLine(model: Troubleshooting) {
    // No outcome yet: a progress note is shown only while an export runs, otherwise nothing.
    when (val outcome = model.exportOutcome) {
        null -> {
            if (model.exporting) {
                Text(
                    Strings.get("troubleshoot.bundle.running"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        is Troubleshooting.ExportOutcome.Saved -> Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // weight with fill = false lets the file name shrink to leave room for the buttons,
            // wrapping to two lines before ellipsizing.
            Text(
                Strings.get("export.done.file", outcome.file.name),
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.weight(1f, fill = false),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodySmall,
            )
            // absoluteFile makes a relative path still yield a parent; a file with no parent
            // leaves the click doing nothing.
            if (Troubleshooting.canOpenFolders) {
                TextButton(onClick = {
                    outcome.file.absoluteFile.parentFile?.let { model.openFolder(it) }
                }) { openFolderLabel() }
            }
            // Hands the outcome back to the model; what the line shows afterwards depends on
            // exportOutcome.
            TextButton(onClick = { model.dismissExportOutcome() }) { dismissLabel() }
        }
        // Failed is matched by equality rather than with is, so it is a single object value.
        Troubleshooting.ExportOutcome.Failed -> Text(
            Strings.get("troubleshoot.bundle.failed"),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Shared row layout: text takes the remaining width, a small spinner appears while busy, and the
 * button is disabled while busy or not enabled, so clicking again during a running operation does
 * nothing.
 */
@Composable
private fun ActionRow(
    title: String,
    detail: String?,
    action: String,
    enabled: Boolean = true,
    busy: Boolean = false,
    onClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        RowText(
            title = title,
            detail = detail,
            modifier = Modifier.weight(1f),
        )
        if (busy) {
            CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
        }
        OutlinedButton(onClick = onClick, enabled = enabled && !busy) {
            Text(action, maxLines = 1)
        }
    }
}

/**
 * Button label helpers so dialogs and rows share the same string keys.
 */
@Composable
private fun cancelLabel() {
    Text(Strings.get("common.cancel"))
}

@Composable
private fun openFolderLabel() {
    Text(Strings.get("troubleshoot.openFolder"))
}

@Composable
private fun dismissLabel() {
    Text(Strings.get("common.close"))
}

/**
 * The environmental self-check: a run action, then its rows (name and finding) once in.
 * [runAtOnce] starts the check when the section first shows.
 */
@Composable
private fun DiagnosticsSection(model: Troubleshooting, runAtOnce: Boolean) {
    // Keyed on the model only, so changing runAtOnce later does not start another check.
    LaunchedEffect(model) { if (runAtOnce) model.runCheck() }
    ActionRow(
        title = Strings.get("troubleshoot.check.run.title"),
        detail = null,
        action = Strings.get("troubleshoot.check.run"),
        busy = model.checking,
        onClick = { model.runCheck() },
    )
    // Result rows appear only once results exist; each entry is destructured into a name and its
    // finding.
    model.checkResults?.forEach { (name, finding) ->
        RowText(name, finding)
    }
}
