/*
 * Runs the diagnostic-report flow of a DiagnosticSendModel as a modal dialog. The dialog reads the
 * model's phase and sending flag once per composition. It shows SendForm in every phase except
 * Sent, and afterwards SentContent with the report receipt. The form edits the note and contact
 * through the model and starts model.send. Saving to a file is handed to the onExportFile
 * callback, so this dialog never writes a file itself. Closing always ends in onClose, guarded so
 * it cannot happen while a send runs. diagnosticSendProblemKey maps each Problem to the string key
 * that the form shows inline after a failure.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.diagnostics.DiagnosticSendModel

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/** The i18n key for a send-time [problem]. */
internal fun diagnosticSendProblemKey(problem: DiagnosticSendModel.Problem): String = when (problem) {
    // A bundle failure reuses the troubleshooting key.
    is DiagnosticSendModel.Problem.Bundle -> "troubleshoot.bundle.failed"
    // A report over the size limit gets its own message, separate from a general send failure.
    DiagnosticSendModel.Problem.TooLarge -> "diagnostics.send.large"
    // NotSent is the general send failure. The when has no else, so a new Problem must get a key
    // here before this compiles. Bundle is matched by type, but its own data plays no part in the
    // message.
    DiagnosticSendModel.Problem.NotSent -> "diagnostics.send.failed"
}

/**
 * The "Send diagnostics" flow as a modal dialog: sending the logs, or saving them to a file.
 * After a successful send it shows the report number, and an optional note of what was
 * happening is added next to the report.
 */
@Composable
internal fun DiagnosticSendDialog(
    model: DiagnosticSendModel,
    onExportFile: () -> Unit,
    onClose: () -> Unit,
) {
    // phase and sending are read once here, so the dismiss guard and the choice of content use the
    // same snapshot for this composition.
    val phase = model.phase
    // closeOnce is rebuilt whenever sending changes, so the guard always sees the current value.
    val sending = model.sending
    // Dismiss requests are ignored while a send is in progress, so the result always
    // reaches this view.
    val closeOnce = remember(sending, onClose) { { if (!sending) onClose() } }
    // Clicking outside never closes the dialog; only a dismiss request through closeOnce or the
    // explicit buttons can, and closeOnce does nothing while a send is in progress.
    Dialog(
        onDismissRequest = closeOnce,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The width is capped at 560dp; usePlatformDefaultWidth is off so this cap and the padding
        // apply instead of the platform width.
        Surface(
            modifier = Modifier
                .padding(24.dp)
                .widthIn(max = 560.dp),
            shape = MaterialTheme.shapes.large,
            tonalElevation = 2.dp,
        ) {
            // Only the Sent phase replaces the form; every other phase, including Failed, keeps
            // the form so the user can edit the note and contact and send again.
            when (phase) {
                is DiagnosticSendModel.Phase.Sent -> SentContent(
                    receipt = phase.receipt,
                    onClose = onClose,
                )
                else -> SendForm(
                    model = model,
                    onExportFile = onExportFile,
                    onClose = onClose,
                )
            }
        }
    }
}

/**
 * The form for entering the note and contact, shown before sending and after a failure, with the
 * failure message inline.
 */
@Composable
private fun SendForm(
    model: DiagnosticSendModel,
    onExportFile: () -> Unit,
    onClose: () -> Unit,
) {
    // All the text lives in the model: the note and contact fields show model.note and
    // model.contact and write back through editNote and editContact. The form therefore keeps what
    // was typed when it recomposes in the Failed phase. Unlike the dialog above, this form reads
    // model.sending afresh at each use instead of from one snapshot.
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The body scrolls and shrinks to fit, so the button row below always stays visible.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The heading and the two fixed paragraphs come from the string table; together with
            // the fields they form the scrolling part that gives way when the dialog is short.
            Text(
                text = Strings.get("diagnostics.send"),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = Strings.get("diagnostics.send.contents"),
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = Strings.get("diagnostics.send.destination"),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Optional note on what the user was doing when the problem happened.
            OutlinedTextField(
                value = model.note,
                onValueChange = model::editNote,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(Strings.get("diagnostics.send.note.label")) },
                supportingText = { Text(Strings.get("diagnostics.send.note.hint")) },
                maxLines = 8,
                minLines = 3,
                enabled = !model.sending,
            )
            // Optional contact address; the keyboard must not capitalise or autocorrect it.
            OutlinedTextField(
                value = model.contact,
                onValueChange = model::editContact,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(Strings.get("diagnostics.send.contact.label")) },
                supportingText = { Text(Strings.get("diagnostics.send.contact.hint")) },
                singleLine = true,
                enabled = !model.sending,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    autoCorrect = false,
                ),
            )
            (model.phase as? DiagnosticSendModel.Phase.Failed)?.let { failed ->
                Text(
                    text = Strings.get(diagnosticSendProblemKey(failed.problem)),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // Saving to a file is offered in place of sending and is disabled during a send.
            TextButton(
                onClick = onExportFile,
                enabled = !model.sending,
            ) { Text(Strings.get("diagnostics.send.export")) }
        }
        // The button row lies outside the scrolling column. Its end-aligned spacing keeps Send as
        // the last button on the right, with Cancel just before it.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The spinner and status text sit before the buttons in an end-aligned row, so they
            // appear to the left of Cancel while a send runs.
            if (model.sending) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                )
                // The status text uses the muted colour of the hints, so it reads as progress and
                // not as an error.
                Text(
                    text = Strings.get("diagnostics.send.sending"),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Cancel is disabled during a send for the same reason dismiss requests are ignored:
            // the result must reach this view.
            TextButton(onClick = onClose, enabled = !model.sending) {
                Text(Strings.get("common.cancel"))
            }
            // The label switches to the retry text when model.retrying is set; the button stays
            // disabled while sending, so send is not started a second time from here.
            Button(onClick = model::send, enabled = !model.sending) {
                // Both labels call the same model.send; model.retrying changes only the text
                // shown.
                Text(
                    Strings.get(
                        if (model.retrying) "diagnostics.send.retry" else "diagnostics.send.action",
                    ),
                )
            }
        }
    }
}

/**
 * Shown after a successful send: the report number as selectable monospace text, a copy button and
 * a close button.
 */
@Composable
private fun SentContent(receipt: String, onClose: () -> Unit) {
    // receipt is shown exactly as given, with no formatting. The copied flag below is remembered
    // without a key, so it stays set as long as this content stays composed.
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // This heading takes the place of the form's title once the send has succeeded.
        Text(
            text = Strings.get("diagnostics.send.done"),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
        )
        // The tight 2 dp spacing keeps the label and the number together as one group, apart from
        // the 12 dp gaps around it.
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = Strings.get("diagnostics.send.done.receipt"),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The number is selectable, so it can still be copied by hand when the clipboard
            // cannot be used.
            SelectionContainer {
                Text(
                    text = receipt,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
        // After copying, the button icon switches to a check mark.
        var copied by remember { mutableStateOf(false) }
        // copied is set even when the clipboard call fails inside runCatching, so the check mark
        // shows after any click; it is never reset while this content stays shown.
        OutlinedButton(
            onClick = {
                runCatching {
                    // The clipboard can be absent in a headless environment; the number remains
                    // readable above.
                    Toolkit.getDefaultToolkit().systemClipboard
                        .setContents(StringSelection(receipt), null)
                }
                copied = true
            },
        ) {
            // The icon is decorative, so contentDescription is null and the button text carries
            // the meaning.
            val icon = if (copied) Icons.Outlined.Check else Icons.Outlined.ContentCopy
            // The icon is fixed at 18 dp, so swapping it for the check mark leaves the button size
            // unchanged.
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
            // The start padding separates the label from the icon.
            Text(
                text = Strings.get("diagnostics.send.done.copy"),
                modifier = Modifier.padding(start = 8.dp),
            )
        }
        // A short hint in small muted text follows the copy button.
        Text(
            text = Strings.get("diagnostics.send.done.hint"),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The close row is end-aligned like the form's button row, so Close sits where Send was.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Here closing is not guarded, because no send is in progress once this content is
            // shown.
            Button(onClick = onClose) { Text(Strings.get("common.close")) }
        }
    }
}
