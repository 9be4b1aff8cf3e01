/*
 * Shows a dialog that groups a set of the user's notes into AI-made topics and lets the result be
 * saved and opened as a theme. All state lives in a NoteOrganizeRun remembered per notes instance.
 * The dialog reads the run's phase to pick what to show, and calls run, cancel and saveAsTheme on
 * it. The dismiss request, the Cancel button, opening a saved theme and leaving composition all
 * cancel the run. The private helpers draw the summary, result actions, group headings, note rows
 * and footnotes.
 */
package com.bradania.desktop.ai

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.ai.OnDeviceAI
import com.bradania.mendeley.ai.OwnKeyEstimate
import com.bradania.zotero.ai.OwnNote
import java.io.File

/**
 * Organizes the given notes into topic groups with the on-device AI and lets the user save that
 * outline as a theme.
 *
 * The grouping itself lives in [NoteOrganizeRun]; this dialog handles the lifecycle (closing
 * cancels a run still in flight), the section ordering, and the chrome.
 */
@Composable
fun NoteOrganizeDialog(
    notes: DesktopOwnNotes,
    scopeName: String,
    onOpen: (OwnNote) -> Unit,
    onOpenTheme: (File) -> Unit,
    onDismiss: () -> Unit,
) {
    // This scope ends when the dialog leaves composition, so coroutines started by run, retry or
    // again go with it.
    val scope = rememberCoroutineScope()

    // Keyed on the notes, so a different scope starts with a fresh run.
    val run = remember(notes) { NoteOrganizeRun(notes) }

    // Cancelling before dismissing stops the run even if the caller keeps the dialog composed.
    // Keying on run and onDismiss keeps this lambda from holding a stale run or callback.
    val close = remember(run, onDismiss) {
        {
            // Cancel comes first, so a Running phase is back at Ready before the caller reacts to
            // the dismissal.
            run.cancel()
            onDismiss()
        }
    }

    // Also fires when the dialog simply leaves composition — closing kills the run in flight.
    DisposableEffect(run) { onDispose { run.cancel() } }

    // The platform default width is turned off so the widthIn and fillMaxWidth limits on the
    // Surface decide the size.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Width is 90% of the window's width capped at 640 dp, because widthIn caps the maximum
        // before fillMaxWidth takes its fraction. A 1000 dp window gives 576 dp and a 500 dp
        // window gives 450 dp. Height works the same way with its 760 dp cap.
        Surface(
            shape = MaterialTheme.shapes.large,
            tonalElevation = 2.dp,
            modifier = Modifier.widthIn(max = 640.dp).fillMaxWidth(0.9f).heightIn(max = 760.dp).fillMaxHeight(0.9f),
        ) {
            // The list takes the leftover height through weight, so the divider and the Cancel row
            // stay at the bottom while the list scrolls.
            Column {
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    item { Text(Strings.get("ai.organize.title"), style = MaterialTheme.typography.titleLarge) }
                    // The count shown is the full notes list, even when it is under three and the
                    // run cannot start.
                    item { Summary(scopeName, notes.notes.size) }

                    // Shown when no on-device model is installed.
                    if (DesktopOnDeviceAI.status() == OnDeviceAI.Status.NEEDS_MODEL) {
                        // This is only a message. The Run button is disabled separately through
                        // run.canRun, whose default readiness check needs READY.
                        item {
                            Text(
                                Strings.get("errors.noModel.body"),
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }

                    // phase is captured once so the smart casts to Running and Failed hold within
                    // each branch.
                    when (val phase = run.phase) {
                        // Ready is both the starting phase and where a cancel returns, so this
                        // branch also shows after a run is stopped.
                        NoteOrganizeRun.Phase.Ready -> item {
                            // run.run returns without changing anything when canRun is false or
                            // the paywall refuses, so the phase then stays Ready.
                            Button(onClick = { run.run(scope) }, enabled = run.canRun) {
                                Text(Strings.get("ai.organize.run"))
                            }
                            // The estimate is computed once per notes instance, not on every
                            // recomposition of this item.
                            val tokens = remember(notes) { OwnKeyEstimate.organizeTokens(run.sharedNotes) }
                            // OwnKeyRunNote gets an estimate computed from the same shared notes
                            // that a run would send.
                            OwnKeyRunNote(Modifier.padding(top = 8.dp), tokens)
                            // This only warns about fewer than 3 notes. Whether the button is
                            // enabled depends only on run.canRun.
                            if (notes.notes.size < 3) Footnote(Strings.get("ai.organize.tooFew"))
                        }

                        is NoteOrganizeRun.Phase.Running -> item {
                            Text(Strings.get("ai.organize.busy"), style = MaterialTheme.typography.bodyMedium)
                            // The bar shows step divided by total, with total raised to at least 1
                            // so a zero total gives 0 instead of dividing by zero. For example,
                            // step 3 of 12 fills 0.25.
                            LinearProgressIndicator(
                                progress = { phase.progress.step.toFloat() / phase.progress.total.coerceAtLeast(1) },
                                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                            )
                            // Cancel puts the phase back to Ready but leaves the dialog open.
                            OutlinedButton(onClick = run::cancel) { Text(Strings.get("ai.organize.cancel")) }
                        }

                        is NoteOrganizeRun.Phase.Failed -> item {
                            // messageKey comes either from NoteOrganizeRun.failureKey or from the
                            // save-failure key, and is looked up like any other string.
                            Text(
                                Strings.get(phase.messageKey),
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // Retry starts a new run in the same composition scope.
                            TextButton(onClick = { run.run(scope) }) { Text(Strings.get("ai.organize.retry")) }
                        }

                        // With no organization in the Done phase, only the header, summary and
                        // footnote are shown.
                        NoteOrganizeRun.Phase.Done -> {
                            // Copied into a local because a delegated property cannot be
                            // smart-cast, and the null check below needs one.
                            val organization = run.organization
                            if (organization != null) {
                                item {
                                    // saved is non-null only after a save made since the last run,
                                    // because every run clears savedTheme.
                                    ResultActions(
                                        saved = run.savedTheme?.nameWithoutExtension,
                                        onSave = { run.saveAsTheme(scopeName) },
                                        onAgain = { run.run(scope) },
                                        onOpenTheme = {
                                            run.savedTheme?.let { file ->
                                                close()
                                                // The dialog is closed before the theme is opened,
                                                // so the caller receives the file after the
                                                // dismissal.
                                                onOpenTheme(file)
                                            }
                                        },
                                    )
                                }

                                // Groups appear in the organization's order, each heading followed
                                // by its own notes.
                                for (group in organization.groups) {
                                    // Keys in a LazyColumn must be unique. Group labels must not
                                    // repeat, and a note id must appear only once across all
                                    // groups and the unplaced list.
                                    item(key = "group-${group.label}") { GroupHeading(group.label, ai = true) }
                                    // run::own maps each organizer note back to the app's note.
                                    // getValue throws for a note that is not in the run's mapping,
                                    // so the organization may hold only notes from sharedNotes.
                                    val grouped = group.notes.map(run::own)
                                    // Keying rows by note id keeps each row's state with its note
                                    // when a rerun reorders them.
                                    items(grouped.size, key = { "note-${grouped[it].id}" }) { NoteOrganizeDialogItem4(grouped, close, onOpen)(this, it) }
                                }

                                // The heading and list are emitted only when there are unplaced
                                // notes, so an empty section never appears.
                                if (organization.unplaced.isNotEmpty()) {
                                    // The fixed key unplaced cannot clash with group keys, which
                                    // all begin with group-.
                                    item(key = "unplaced") {
                                        GroupHeading(Strings.get("ai.organize.unplaced"), ai = false)
                                    }
                                    val unplaced = organization.unplaced.map(run::own)
                                    items(unplaced.size, key = { "note-${unplaced[it].id}" }) { NoteOrganizeDialogItem8(unplaced, close, onOpen)(this, it) }
                                }
                            }
                        }
                    }

                    // Shown in every phase, as the last item of the list.
                    item { Footnote(Strings.get("aiNote")) }
                }

                // Separates the scrolling list from the fixed action row.
                HorizontalDivider()
                // Arrangement.End puts the single Cancel button on the right.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.End,
                ) {
                    // This also goes through close, so the run is cancelled here too.
                    TextButton(onClick = close) { Text(Strings.get("action.cancel")) }
                }
            }
        }
    }
}

/**
 * Two label and value rows, for the scope name and the note count, followed by an explanatory
 * footnote.
 */
@Composable
private fun Summary(scopeName: String, count: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row {
            // Equal weights split the row in half, and the scope name is cut to one line with an
            // ellipsis.
            Text(Strings.get("ai.organize.scope"), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            Text(
                scopeName,
                modifier = Modifier.weight(1f).padding(start = 12.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The count has no weight, so it takes its natural width and the label fills the rest of
        // the row.
        Row {
            Text(Strings.get("ai.organize.count"), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            Text(count.toString(), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Footnote(Strings.get("ai.organize.explain"))
    }
}

/**
 * Actions shown once a pass is Done: save or open the theme, run again, and a note about the
 * result. saved is the theme's file name without its extension, and null until the theme is saved.
 */
@Composable
private fun ResultActions(
    saved: String?,
    onSave: () -> Unit,
    onAgain: () -> Unit,
    onOpenTheme: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // After saving, the save button is replaced by the saved name and an open action, so the
        // same outline is saved only once from here.
        if (saved != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.CheckCircle, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
                Text(
                    Strings.get("ai.organize.saved", saved),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(start = 8.dp),
                )
            }
            // onOpenTheme is the dialog's lambda, which closes the dialog before handing the file
            // on.
            Button(onClick = onOpenTheme) { Text(Strings.get("ai.organize.openTheme")) }
        } else {
            Button(onClick = onSave) { Text(Strings.get("ai.organize.saveTheme")) }
        }
        // Running again goes through run.run(scope), which restarts grouping on the same notes.
        TextButton(onClick = onAgain) { Text(Strings.get("ai.organize.again")) }
        Footnote(Strings.get("ai.organize.resultNote"))
    }
}

/**
 * Heading for one group. When ai is true the label gets the AutoAwesome icon and a 6 dp gap to
 * clear it; the unplaced heading gets neither.
 */
@Composable
internal fun GroupHeading(label: String, ai: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 12.dp)) {
        if (ai) {
            // The null content description marks the icon as decorative for accessibility.
            Icon(Icons.Outlined.AutoAwesome, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary)
        }
        Text(
            label,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.padding(start = if (ai) 6.dp else 0.dp),
        )
    }
}

/**
 * One note as a clickable column: its text, an optional quote, and its paper and page.
 */
@Composable
internal fun NoteRow(note: OwnNote, onOpen: () -> Unit) {
    // Padding comes after clickable, so the press area includes the vertical padding.
    Column(Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(vertical = 6.dp)) {
        // The note text is capped at five lines so one long note cannot take over the list.
        Text(note.note, style = MaterialTheme.typography.bodyMedium, maxLines = 5, overflow = TextOverflow.Ellipsis)
        // When quote is null, no quote line is drawn.
        note.quote?.let {
            // An excerpt from the paper can be a paragraph.
            Text(
                "\u201C$it\u201D",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontStyle = FontStyle.Italic,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The page shown is the stored page plus one, so page 0 reads as 1.
        Text(
            Strings.get("ai.organize.where", note.paperTitle, note.page + 1),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Small, muted text used for notes and explanations throughout the dialog.
 */
@Composable
private fun Footnote(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}
