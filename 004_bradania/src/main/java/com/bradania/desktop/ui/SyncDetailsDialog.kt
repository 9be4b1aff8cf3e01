/*
 * Compares what this device holds with a server census in one dialog and shows whether the two
 * agree. A LaunchedEffect keyed on a retry counter fetches the census and drives three pieces of
 * state: the census itself, a failure flag and a counting flag. Local counts are read directly on
 * each recomposition. LibrarySyncCheck combines both sides into verdicts. Private helpers render
 * headings, label–value rows, notes and verdict text, and the check section picks counting,
 * failure or verdicts from the flags.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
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
import com.bradania.desktop.library.DesktopLibrary
import com.bradania.zotero.library.LibraryCensus
import com.bradania.zotero.library.LibraryLocalCounts
import com.bradania.zotero.library.LibrarySyncCheck
import java.util.concurrent.CancellationException

/**
 * Shows what this device holds next to what the server holds, in one comparable vocabulary, so the
 * user can read any gap between the two. It only reports the numbers; it does not guess the cause.
 */
@Composable
fun SyncDetailsDialog(library: DesktopLibrary, onDismiss: () -> Unit) {
    // Fetch the census once when opened, and again only on an explicit Retry.
    var census by remember { mutableStateOf<LibraryCensus?>(null) }
    // Set only by a thrown fetch and cleared at the start of the next attempt, so one failure
    // stays visible until Retry.
    var failed by remember { mutableStateOf(false) }
    // Starts true so the first frame, before the effect has run, already shows the counting note
    // and a disabled Retry.
    var counting by remember { mutableStateOf(true) }
    // Key of the effect below: each Retry increments it, which cancels any fetch still running and
    // starts a new one.
    var attempt by remember { mutableStateOf(0) }
    // The census is not cleared at the start, so during a retry the previous server numbers stay
    // on screen until the new result or a failure replaces them.
    LaunchedEffect(attempt) {
        counting = true
        failed = false
        try {
            census = library.census()
        } catch (cancelled: CancellationException) {
            // Cancellation from a restarted or left effect is rethrown so it is not shown as a
            // failed count.
            throw cancelled
        } catch (e: Exception) {
            census = null
            failed = true
        }
        // Not reached after a rethrown cancellation; the restarted effect sets counting again
        // itself.
        counting = false
    }

    // Not remembered, so the device side is recomputed whenever the dialog recomposes, including
    // each time the fetch state changes.
    val local = library.localCounts()
    // Built even while census is null during counting or after failure; its verdicts are only
    // shown once counting is false and failed is false.
    val check = LibrarySyncCheck.of(census, local)

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(Strings.get("common.close")) } },
        dismissButton = {
            // Disabled while a count is running.
            TextButton(onClick = { attempt++ }, enabled = !counting) {
                Text(Strings.get("library.syncDetails.retry"))
            }
        },
        title = { Text(Strings.get("library.syncDetails.title")) },
        text = {
            Column(
                modifier = Modifier
                    .widthIn(min = 320.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Heading(Strings.get("library.syncDetails.device"))
                CountRow(Strings.get("library.syncDetails.papers"), local.papers)
                CountRow(Strings.get("library.syncDetails.withPdf"), local.withPdf)
                CountRow(Strings.get("library.syncDetails.onDevice"), local.onDevice)
                CountRow(Strings.get("library.folders"), local.collections)
                CountRow(Strings.get("library.view.trash"), local.trashedPapers)

                // The server section appears only with a census in hand; after a failure it is
                // hidden because census was reset to null.
                census?.let { c ->
                    Heading(Strings.get("library.syncDetails.server"))
                    CountRow(Strings.get("library.syncDetails.topItems"), c.topLevelItems)
                    CountRow(Strings.get("library.syncDetails.standaloneNotes"), c.standaloneNotes)
                    CountRow(Strings.get("library.syncDetails.standaloneAttachments"), c.standaloneAttachments)
                    CountRow(Strings.get("library.folders"), c.collections)
                    CountRow(Strings.get("library.syncDetails.trashedCollections"), c.trashedCollections)
                    CountRow(Strings.get("library.syncDetails.trashItems"), c.trashedItems)
                    Note(Strings.get("library.syncDetails.footer"))
                }

                Heading(Strings.get("library.syncDetails.check"))
                if (counting) {
                    Note(Strings.get("library.syncDetails.counting"))
                } else if (failed) {
                    Note(Strings.get("library.syncDetails.unavailable"), warn = true)
                } else {
                    // Message keys are passed unresolved; Verdict resolves only the one that
                    // applies.
                    Verdict(check.papers, "library.syncDetails.papersMatch", "library.syncDetails.papersOff")
                    Verdict(
                        check.collections,
                        "library.syncDetails.collectionsMatch",
                        "library.syncDetails.collectionsOff",
                    )
                    // Shown in addition to the verdict lines whenever the check reports any gap.
                    if (check.hasGap) Note(Strings.get("library.syncDetails.offHint"))
                    // Trashed collections on the server may explain a collection mismatch; point to
                    // them as a hint rather than as the verdict.
                    val trashedCols = census?.trashedCollections ?: 0
                    // A null census counts as zero here, so the note never appears without server
                    // numbers.
                    if (trashedCols > 0) Note(Strings.get("library.syncDetails.trashedCollectionsNote"))
                }
            }
        },
    )
}

@Composable
private fun Heading(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 12.dp, bottom = 2.dp),
    )
}

@Composable
private fun CountRow(label: String, value: Int?) {
    // SpaceBetween pins the label to the left edge and the value to the right across the full
    // width.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, style = MaterialTheme.typography.bodyMedium)
        // An em dash rather than “0”: the side may simply not be known yet, and an absent number
        // must not read as an empty library.
        Text(value?.toString() ?: "—", style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun Note(text: String, warn: Boolean = false) {
    Text(
        text,
        style = MaterialTheme.typography.bodySmall,
        color = if (warn) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(top = 4.dp),
    )
}

@Composable
private fun Verdict(verdict: LibrarySyncCheck.Verdict, matched: String, off: String) {
    when (verdict) {
        // An Unknown verdict adds no text, so the check section can show only the heading and
        // notes.
        LibrarySyncCheck.Verdict.Unknown -> Unit // nothing was measured, so nothing is shown
        LibrarySyncCheck.Verdict.Matches ->
            Text(Strings.get(matched), style = MaterialTheme.typography.bodyMedium)
        is LibrarySyncCheck.Verdict.Off -> {
            // The difference carried by the Off verdict is passed as a format argument, so a gap
            // of 3 is inserted into the localised message rather than appended.
            Text(
                Strings.get(off, verdict.by),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
