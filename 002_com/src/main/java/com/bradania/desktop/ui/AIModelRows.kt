/*
 * Draws the rows for choosing and managing local translation models in the AI settings: one radio
 * row per offered model, and download controls driven by a TranslationModelDownload.
 * ModelDownloadRows reads download.state on each composition and draws exactly one branch. The
 * unsupported-machine notes come first, then the Absent, Downloading, Paused, Verifying, Failed
 * and Installed states. Its buttons call start, cancel or removeAsync on that same download
 * object. Deletion goes through a confirm dialog held in local state, and the removal callback
 * reports a failure back into that state.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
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
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.translation.TranslationModel
import com.bradania.mendeley.translation.TranslationModelDownload

/** One offered model in the AI model choice: a radio row, marked when the model is already held. */
@Composable
fun ModelChoiceRow(model: TranslationModel, isChosen: Boolean, holding: Boolean, onChoose: () -> Unit) {
    // Both the row and its radio button call onChoose, so a click anywhere on the row chooses the
    // model; whether it then shows as chosen depends only on the isChosen passed back in.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onChoose).padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = isChosen, onClick = onChoose)
        // The weight takes the width left by the radio button, which pushes the installed note to
        // the row's end.
        Text(model.displayName, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        if (holding) ModelNote(Strings.get("ai.model.installed"))
    }
}

/** A small note under the model rows; [error] uses the error colour. */
@Composable
fun ModelNote(text: String, error: Boolean = false) {
    Text(
        text,
        style = MaterialTheme.typography.bodySmall,
        color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * The download rows of one model, as the translation model section draws them ([TranslationModelSection]),
 * with the texts of [labels]: download, progress, pause and resume, failure, installed, delete.
 * While [isChooserPending] the choice is not settled yet, so the rows take no action.
 */
@Composable
fun ModelDownloadRows(
    model: TranslationModel,
    download: TranslationModelDownload,
    isChooserPending: Boolean,
    labels: ModelRowLabels,
    models: TranslationModelRows,
) {
    // Keyed on the download object, so refresh runs when the rows first appear and again only when
    // a different download is passed, not on every recomposition.
    LaunchedEffect(download) { download.refresh() }
    val state = download.state
    // Both flags are remembered without a key, so they last as long as this call site stays
    // composed, even if a different model or download is passed in.
    var confirmRemove by remember { mutableStateOf(false) }
    var removeFailed by remember { mutableStateOf(false) }
    val installed = state is TranslationModelDownload.State.Installed
    // As in the translation section: an installed model stays manageable on any machine.
    when {
        // Order matters: the CPU check comes before the memory check, and both give way once the
        // model is installed, so an installed model on a machine where engineRuns() is false still
        // reaches its delete button.
        !models.engineRuns() && !installed -> ModelNote(Strings.get("settings.translation.unsupported.cpu"))
        !models.eligible(model) && !installed -> ModelNote(Strings.get("settings.translation.unsupported.memory"))
        state is TranslationModelDownload.State.Absent ->
            Button(onClick = download::start, enabled = !isChooserPending) {
                Text(Strings.get(labels.download, modelSize(model.approximateBytes)))
            }
        state is TranslationModelDownload.State.Downloading -> {
            ModelProgress(state.done, state.total)
            ModelNote(Strings.get("settings.translation.model.progress", modelSize(state.done), modelSize(state.total)))
            // Pause calls download.cancel and, unlike start, is not disabled while the choice is
            // pending, so a running download can always be stopped.
            OutlinedButton(onClick = download::cancel) { Text(Strings.get("settings.translation.model.pause")) }
        }
        state is TranslationModelDownload.State.Paused -> {
            ModelProgress(state.done, state.total)
            ModelNote(Strings.get("settings.translation.model.paused", modelSize(state.done), modelSize(state.total)))
            Button(onClick = download::start, enabled = !isChooserPending) {
                Text(Strings.get("settings.translation.model.resume"))
            }
        }
        // Verifying offers no button, so nothing can be started, paused or deleted in this state.
        state is TranslationModelDownload.State.Verifying -> {
            ModelProgress(state.done, state.total)
            ModelNote(Strings.get("settings.translation.model.verifying"))
        }
        state is TranslationModelDownload.State.Failed -> {
            ModelNote(Strings.get("settings.translation.model.failed"), error = true)
            // A corrupt file starts over; any other failure with bytes on disk resumes.
            val resumable = state.reason != TranslationModelDownload.Reason.CORRUPT && state.done > 0
            // With reason CORRUPT, or with done at 0, the button reads as a fresh download with
            // the full approximate size, like the Absent state; both labels call the same start.
            Button(onClick = download::start, enabled = !isChooserPending) {
                Text(
                    if (resumable) Strings.get("settings.translation.model.resume")
                    else Strings.get(labels.download, modelSize(model.approximateBytes))
                )
            }
        }
        installed -> {
            ModelNote(Strings.get(labels.installed))
            // Disabled while download.removing is true, so a second removal cannot be requested
            // while one runs.
            OutlinedButton(onClick = { confirmRemove = true }, enabled = !download.removing && !isChooserPending) {
                Text(Strings.get(labels.delete))
            }
            if (removeFailed) ModelNote(Strings.get("settings.translation.model.delete.failed"), error = true)
        }
    }
    // The dialog sits outside the when, so it stays open even if the download state changes
    // meanwhile.
    if (confirmRemove) {
        // Confirm closes the dialog and clears any earlier failure before removeAsync runs; its
        // callback sets removeFailed to the opposite of removed.
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmRemove = false
                    removeFailed = false
                    download.removeAsync { removed -> removeFailed = !removed }
                }) { Text(Strings.get(labels.deleteConfirm)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemove = false }) {
                    Text(Strings.get("settings.translation.model.delete.cancel"))
                }
            },
            text = { Text(Strings.get("settings.translation.model.delete.message")) },
        )
    }
}

@Composable
private fun ModelProgress(done: Long, total: Long) {
    // The fraction is clamped to 0..1 and is 0 when total is not positive: 300 of 1200 gives 0.25,
    // 1500 of 1200 gives 1, and any done over a total of 0 gives 0.
    LinearProgressIndicator(
        progress = { if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else 0f },
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
    )
}
