/*
 * Shows a three-step dialog for an organize `session`, and it picks what to draw from
 * `session.phase`. While choosing, two switches write the tag and folder choices back into
 * `session.options`, and Start calls the caller's `onStart`. While running, it shows progress
 * measured against `session.papers.size` and offers a Stop button that calls `session.stop()`
 * directly. Once finished, it lists each result line with a check or warning icon. The dialog
 * never changes the phase itself; it only reads the session and reports clicks.
 */
package com.bradania.desktop.companion

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.themes.ThemeMendeleyOrganize

/**
 * Dialog for organizing the session's papers by tag and folder: the options
 * to choose, the progress while it runs, and the result lines once finished.
 */
@Composable
fun ThemeMendeleyOrganizeDialog(
    session: ThemeMendeleyOrganize.Session,
    onStart: () -> Unit,
    onClose: () -> Unit,
) {
    // The phase is read once, so the body, the buttons and the dismiss rules all follow the same
    // phase during a single composition.
    val phase = session.phase
    val running = phase is ThemeMendeleyOrganize.Session.Phase.Running
    AlertDialog(
        // The dialog can't be dismissed while the organize is running.
        onDismissRequest = { if (!running) onClose() },
        title = { Text(Strings.get("theme.organize.title")) },
        text = {
            Column(
                Modifier
                    .widthIn(max = 520.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                when (phase) {
                    ThemeMendeleyOrganize.Session.Phase.Choosing -> {
                        Text(
                            Strings.get("theme.mendeley.organize.papers", session.papers.size),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelLarge,
                        )
                        // Each switch replaces the whole `options` value with a copy that changes
                        // only its own flag, so the other flag keeps its current value.
                        Choice(
                            label = Strings.get("theme.mendeley.organize.tag", session.name),
                            checked = session.options.tag,
                            onChange = { v -> session.options = session.options.copy(tag = v) },
                        )
                        Choice(
                            label = Strings.get("theme.mendeley.organize.folder", session.name),
                            checked = session.options.folder,
                            onChange = { v -> session.options = session.options.copy(folder = v) },
                        )
                        Text(
                            Strings.get("theme.mendeley.organize.footer"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }

                    is ThemeMendeleyOrganize.Session.Phase.Running -> {
                        // Progress is measured against the full paper list, so `done` is expected
                        // to count up from 0 toward this size.
                        val total = session.papers.size
                        // `coerceAtLeast(1)` prevents division by zero when the list is empty;
                        // then 0 done gives 0/1 = 0 progress. For a normal run, 3 done of 12 gives
                        // 3f / 12 = 0.25, and `done` is converted to Float first so the division
                        // is not integer division.
                        LinearProgressIndicator(
                            progress = { phase.done.toFloat() / total.coerceAtLeast(1) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Text(
                            Strings.get("theme.mendeley.organize.running", phase.done, total),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }

                    is ThemeMendeleyOrganize.Session.Phase.Finished -> {
                        // Lines are shown in the order the finished phase lists them. A problem
                        // line gets the warning icon in the error colour, and any other line gets
                        // the check icon in the primary colour.
                        phase.lines.forEach { line ->
                            Row(verticalAlignment = Alignment.Top) {
                                // A null content description makes the icon decorative, so screen
                                // readers skip it and read only the text next to it.
                                Icon(
                                    imageVector = if (line.isProblem) Icons.Outlined.WarningAmber
                                    else Icons.Outlined.CheckCircle,
                                    contentDescription = null,
                                    modifier = Modifier.padding(end = 10.dp).size(18.dp),
                                    tint = if (line.isProblem) MaterialTheme.colorScheme.error
                                    else MaterialTheme.colorScheme.primary,
                                )
                                Text(line.text, style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            when (phase) {
                // Each phase has exactly one confirm action. Start is disabled while
                // `session.canStart` is false. Stop is disabled once `session.stopping` is true,
                // so `stop()` is not called again after the first request. Close calls the
                // caller's `onClose`.
                ThemeMendeleyOrganize.Session.Phase.Choosing -> TextButton(
                    enabled = session.canStart,
                    onClick = onStart,
                ) { Text(Strings.get("theme.organize.start")) }

                is ThemeMendeleyOrganize.Session.Phase.Running ->
                    TextButton(onClick = { session.stop() }, enabled = !session.stopping) {
                        Text(Strings.get("theme.organize.stop"))
                    }

                is ThemeMendeleyOrganize.Session.Phase.Finished ->
                    TextButton(onClick = onClose) { Text(Strings.get("theme.organize.close")) }
            }
        },
        dismissButton = if (phase == ThemeMendeleyOrganize.Session.Phase.Choosing) {
            { TextButton(onClick = onClose) { Text(Strings.get("theme.organize.cancel")) } }
        } else {
            // Only the choosing phase has a Cancel button. Running has nothing to cancel beyond
            // Stop, and Finished already uses Close as its confirm action.
            null
        },
        properties = DialogProperties(
            dismissOnBackPress = !running,
            dismissOnClickOutside = !running,
        ),
    )
}

/**
 * Draws one labelled switch row. The whole row is toggleable with the switch role, so a click
 * anywhere on the row calls `onChange` with the negated `checked` value.
 */
@Composable
private fun Choice(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(
            value = checked,
            role = Role.Switch,
            onValueChange = onChange,
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // `weight(1f)` lets the label take all the spare width, which keeps the switch at the
        // row's end even when the label is long.
        Text(
            label,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.weight(1f).padding(end = 12.dp),
        )
        // `onCheckedChange` is null so the switch only shows the state; the row's toggleable
        // handles the click, which stops a single click from being handled twice.
        Switch(checked = checked, onCheckedChange = null)
    }
}
