/*
 * Renders the student handoff interface on the desktop. It has a banner driven by the state of
 * StudentHandoffDesktop.center (file problem, import progress, pending offer, finished outcome)
 * and Settings rows that either export a handoff file or offer an import, chosen by the edition.
 * The composables read that state during composition and launch suspend actions on a remembered
 * coroutine scope. Those actions change the center or write a file, and the banner then recomposes
 * from the new state. Export keeps its own busy flag and message in remembered state, and both are
 * reset when its coroutine finishes.
 */
package com.bradania.desktop.handoff

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bradania.desktop.export.ExportChooser
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.library.LocalShelf
import com.bradania.desktop.ui.RowText
import com.bradania.desktop.ui.SectionTitle
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.handoff.StudentHandoffCenter
import com.bradania.zotero.observability.Analytics
import java.io.File
import kotlinx.coroutines.launch

// ============================================================================
// The accept / export / import actions of the student handoff banner and
// data rows.
// ============================================================================

private suspend fun acceptOffer(center: StudentHandoffCenter) { center.acceptOffer() }

private suspend fun importFromSettings(center: StudentHandoffCenter) {
    center.importFromContainer(StudentHandoffCenter.Via.SETTINGS)
}

private suspend fun exportHandoff(
    target: File,
    notice: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val papers = StudentHandoffDesktop.exportFile(target)
        if (papers == null) {
            notice.value = Strings.get("handoff.export.nothing")
        } else {
            Analytics.handoffExported(papers)
        }
    } catch (e: Exception) {
        // The notice names the exception's class, or "error" when the class has no simple name,
        // such as an anonymous class.
        notice.value = Strings.get("handoff.export.failed", e::class.simpleName ?: "error")
    } finally {
        // Runs in finally so the busy flag clears on success, on a null result and on any caught
        // exception.
        busy.value = false
    }
}

/// The handoff banner: a note when the handoff file can't be read, a progress strip while a
/// batch imports, an offer to move papers, and a one-line note once an import lands.
@Composable
fun StudentHandoffBanner(shelf: LocalShelf?) {
    // With no center, the composable returns early and draws nothing, not even the file-problem
    // note.
    val center = StudentHandoffDesktop.center ?: return
    val scope = rememberCoroutineScope()
    val offer = center.offer
    val progress = center.progress
    val outcome = center.outcome
    // Refresh the shelf when an import lands, so the moved papers show up here.
    LaunchedEffect(outcome) { if (outcome != null) shelf?.refresh() }

    // This check is independent of the chain below, so the unreadable-file note can appear above
    // one of the other bands. Closing it clears the center's flag.
    if (center.fileProblem) {
        Band(Strings.get("handoff.file.unreadable"), null, null, onClose = { center.fileProblem = false })
    }
    // Only one of progress, offer and outcome is shown, in that order of precedence. For example,
    // 3 of 12 gives a bar at 0.25, while a total of 0 gives null and no bar at all.
    if (progress != null) {
        Band(
            Strings.get("handoff.progress", progress.first, progress.second),
            null,
            null,
            progress = if (progress.second > 0) progress.first.toFloat() / progress.second.toFloat()
            else null,
        )
    } else if (offer != null) {
        // Accepting runs as a suspend call on the scope. Declining is a direct call from the click
        // handler.
        Band(
            Strings.get("handoff.offer.title", offer.papers),
            Strings.get("handoff.offer.body"),
            Strings.get("handoff.offer.move"),
            onAction = { scope.launch { acceptOffer(center) } },
            onClose = { center.decline() },
        )
    } else if (outcome != null) {
        // The failure clause, with its leading space, is added only when failed > 0. With zero
        // failures the detail is just the "where" text.
        val wereNote =
            if (outcome.failed > 0) " " + Strings.get("handoff.done.failed", outcome.failed) else ""
        Band(
            Strings.get("handoff.done", outcome.papers),
            Strings.get("handoff.done.where", outcome.papers) + wereNote,
            null,
            onClose = { center.dismissOutcome() },
        )
    }
}

/**
 * Shared banner layout. The action button appears only when both a label and a callback are given,
 * the close button only with onClose, and the bar only with a progress value.
 */
@Composable
private fun Band(
    message: String,
    detail: String?,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    progress: Float? = null,
) {
    val brand = MaterialTheme.colorScheme.primary
    // Padding before background keeps an outer margin outside the tinted rounded shape. The second
    // padding insets the content within it.
    Column(
        Modifier.fillMaxWidth()
            .padding(start = 12.dp, top = 6.dp, end = 4.dp)
            .background(brand.copy(alpha = 0.10f), RoundedCornerShape(10.dp))
            .padding(start = 10.dp, top = 2.dp, bottom = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the message all remaining width, which pushes the buttons to the
            // row's end.
            Text(message, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelLarge)
            if (actionLabel != null && onAction != null) {
                TextButton(onAction) { Text(actionLabel) }
            }
            if (onClose != null) {
                IconButton(onClick = onClose) {
                    com.bradania.desktop.ui.icons.closeIconContent()
                }
            }
        }
        if (detail != null) {
            Text(detail, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(end = 8.dp))
        }
        if (progress != null) {
            LinearProgressIndicator(progress = { progress },
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp, end = 10.dp))
        }
    }
}

/// Settings rows for the handoff: an export row in editions that write the handoff file,
/// otherwise an import row while papers are still waiting to be moved.
@Composable
fun StudentHandoffDataRows() {
    // Editions that write the handoff file get only the export row and return at the end of that
    // branch, so they never see the import row.
    val edition = BradaniaEdition.current
    val scope = rememberCoroutineScope()
    if (edition.writesStudentHandoff) {
        // Remembered per composition, so the busy flag and message survive recomposition but are
        // not shared with other screens.
        val busy = remember { mutableStateOf(false) }
        val message = remember { mutableStateOf<String?>(null) }
        SectionTitle(Strings.get("handoff.section.export"))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RowText(Strings.get("handoff.export"), Strings.get("handoff.export.footer"), Modifier.weight(1f))
            OutlinedButton(
                onClick = {
                    run {
                        val target = ExportChooser.saveFile(
                            Strings.get("handoff.export"),
                            StudentHandoffDesktop.exportFileName(),
                            ".rectolyread",
                        )
                        // A null target ends the click without touching busy or message.
                        if (target == null) return@run
                        // Setting busy disables the button until the coroutine clears it, and the
                        // old message is cleared first.
                        busy.value = true
                        message.value = null
                        scope.launch {
                            runCatching {
                                // require throws when the result is not above zero. Together with
                                // any exception from exportFile, runCatching turns this into the
                                // failure message.
                                require(StudentHandoffDesktop.exportFile(target) > 0) { "write failed" }
                            }
                                .onSuccess {
                                    message.value = Strings.get("handoff.export.done") + " — " + target.name
                                }
                                .onFailure {
                                    message.value = Strings.get("handoff.export.failed")
                                }
                            // Runs after either branch, so the button enables again whatever the
                            // outcome.
                            busy.value = false
                        }
                    }
                },
                enabled = !busy.value,
            ) { exportLabel() }
        }
        if (message.value != null) {
            Text(
                message.value!!,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        return
    }
    val center = StudentHandoffDesktop.center ?: return
    val untaken = center.untakenInContainer
    // The import row is hidden only when no papers are untaken and no import is running. During an
    // import it stays visible even at a count of 0.
    if (untaken <= 0 && !center.isImporting) return
    SectionTitle(Strings.get("handoff.section.import"))
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RowText(
            Strings.get("handoff.settings.move", untaken),
            Strings.get("handoff.offer.body"),
            Modifier.weight(1f),
        )
        Spacer(Modifier.width(4.dp))
        // The button is disabled while the center reports an import in progress.
        OutlinedButton(onClick = { scope.launch { importFromSettings(center) } }, enabled = !center.isImporting) {
            importLabel()
        }
    }
}

@Composable
private fun exportLabel() {
    Text(Strings.get("handoff.section.export"))
}

@Composable
private fun importLabel() {
    Text(Strings.get("handoff.section.import"))
}
