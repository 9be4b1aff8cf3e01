/*
 * Draws the status strip for a batch that works through papers. It shows nothing while idle, a
 * busy line with cancel and a progress bar while the batch runs, and a summary with actions once
 * it has finished. The generic PaperBatchStatus takes the summary text and extra actions from its
 * caller. The three wrappers bind it to the shared figure, section and card batches, each with its
 * busy string key. The summary builders join localized fragments from Strings, and batchTable
 * turns a finished card batch into the request the card table dialog loads.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.desktop.ai.PaperCardTableRequest
import com.bradania.desktop.export.FigureTableBatch
import com.bradania.desktop.export.FigureTableExtractor
import com.bradania.desktop.export.PaperBatch
import com.bradania.desktop.export.PaperCardBatch
import com.bradania.desktop.export.SectionBatch
import com.bradania.desktop.export.SectionExport
import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.ai.CardedPaper
import com.bradania.zotero.ai.PaperCardTable
import java.awt.Desktop
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Live progress of one [PaperBatch] pipeline with its result summary. Watches the [batch]
 * coordinator; the summary text and per-done actions are parameters. Composers cover the concrete
 * exports.
 */
@Composable
fun <R> PaperBatchStatus(
    batch: PaperBatch<R>,
    busyKey: String,
    text: (PaperBatch.Outcome<R>) -> String,
    actions: @Composable (RowScope.(PaperBatch.Outcome<R>) -> Unit) = {},
) {
    // progress and outcome are each read once into locals, so every check below sees the same
    // pair.
    val progress = batch.progress
    val outcome = batch.outcome
    // Nothing is drawn until the batch has either started reporting progress or produced an
    // outcome.
    if (progress == null && outcome == null) return
    Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surfaceContainerHigh) {
        Column(
            modifier = Modifier.padding(start = 12.dp, top = 8.dp, end = 4.dp, bottom = 4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // While progress exists it takes precedence, so a finished outcome is only shown once
            // progress is cleared back to null.
            if (progress != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        // The busy key is formatted with done and then total, for example 3 and
                        // 12.
                        Text(
                            text = Strings.get(busyKey, progress.done, progress.total),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // The current paper's title line appears only when progress carries one,
                        // and it is cut to a single ellipsized line.
                        progress.title?.let { title ->
                            Text(
                                text = title,
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    // The lambda is remembered per batch so the button keeps one click handler
                    // across recompositions.
                    val cancel = remember(batch) { { batch.cancel() } }
                    // Cancel goes to the batch; the outcome replaces this row only once progress
                    // has gone back to null.
                    TextButton(onClick = cancel) { CancelLabel() }
                }
                // A zero total gives 0f instead of dividing by zero; for example 3 of 12 papers
                // done gives 0.25.
                val fraction = remember(progress) {
                    { if (progress.total == 0) 0f else progress.done.toFloat() / progress.total }
                }
                // The lambda form lets the indicator read the fraction when it draws, and a new
                // progress value gives a new remembered lambda.
                LinearProgressIndicator(
                    progress = fraction,
                    modifier = Modifier.fillMaxWidth().padding(end = 8.dp, bottom = 4.dp),
                )
            } else if (outcome != null) {
                // Obtained in this branch because only the reveal action launches work from here.
                val scope = rememberCoroutineScope()
                // The summary comes from the caller's text function and is shown for empty
                // outcomes too.
                Text(
                    text = text(outcome),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp, end = 8.dp),
                )
                // The row is end-aligned, so the caller's actions, Reveal and Clear appear in that
                // order at the right.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                ) {
                    // The actions and the reveal button are hidden for an empty outcome, so only
                    // Clear remains.
                    if (!outcome.isEmpty) actions(this, outcome)
                    // Reveal is offered only when the platform can open files; opening the output
                    // runs on the IO dispatcher so it does not block the UI thread.
                    if (!outcome.isEmpty && canReveal()) {
                        // Remembered per scope and outcome, so a new outcome gets a handler that
                        // opens its own directory.
                        val reveal: () -> Unit = remember(scope, outcome) {
                            { scope.launch(Dispatchers.IO) { openOutcomeDirectory(outcome) } }
                        }
                        TextButton(onClick = reveal) { RevealLabel() }
                    }
                    val clear = remember(batch) { { batch.dismiss() } }
                    // Clear goes to the batch's dismiss, and its handler is remembered per batch
                    // like cancel.
                    TextButton(onClick = clear) { ClearLabel() }
                }
            }
        }
    }
}

/** Extract Figures & Tables batch: progress plus a summary covering the written figures. */
@Composable
fun FigureTableBatchStatus(batch: FigureTableBatch = FigureTableBatch.shared) =
    PaperBatchStatus(batch, "export.figures.batch.busy", ::figureOutcomeText)

/** Export Sections batch: progress plus a summary and a button opening the `comparison.md`. */
@Composable
fun SectionBatchStatus(
    onOpenFile: (File) -> Unit,
    batch: SectionBatch = SectionBatch.shared,
) = PaperBatchStatus(batch, "export.sections.batch.busy", ::sectionOutcomeText) { outcome ->
    if (outcome.papers > 0) {
        // The comparison file is resolved inside the outcome's output directory at click time.
        val open = remember(onOpenFile, outcome) { { onOpenFile(File(outcome.dir, "comparison.md")) } }
        // Shown only when the outcome counts at least one paper.
        TextButton(onClick = open) { OpenComparisonLabel() }
    }
}

/** Card Papers batch: progress plus a summary and a button opening the merged table. */
@Composable
internal fun PaperCardBatchStatus(
    onOpenTable: (PaperCardTableRequest) -> Unit,
    batch: PaperCardBatch = PaperCardBatch.shared,
) = PaperBatchStatus(batch, "ai.cards.busy", ::cardOutcomeText) { outcome ->
    if (outcome.papers > 0) {
        // The table request is built from the outcome at click time, not during composition.
        val open = remember(onOpenTable, outcome) { { onOpenTable(batchTable(outcome)) } }
        TextButton(onClick = open) { OpenTablesLabel() }
    }
}

/**
 * Builds a table request from the successful rows only, dropping those whose result is null.
 */
internal fun batchTable(outcome: PaperBatch.Outcome<CardedPaper>): PaperCardTableRequest {
    // Each kept row pairs its card with its paper, so the rows and the file map below are built
    // from the same set.
    val done = outcome.done.mapNotNull { row -> row.result?.let { it to row.paper } }
    // load is a lambda, so the table rows are read only when the dialog calls it. onDisk keys each
    // paper by its card's fileId, and if two cards share one, associate keeps the later.
    return PaperCardTableRequest(
        load = { PaperCardTable.rows(done.map { (card, paper) -> card to paper.file }) },
        onDisk = done.associate { (card, paper) -> card.fileId to paper },
    )
}

/**
 * An empty outcome yields a single message, cancelled or nothing exported; otherwise the parts are
 * joined with spaces in this order: cancelled, done, failed.
 */
internal fun sectionOutcomeText(outcome: PaperBatch.Outcome<SectionExport.Paper>): String {
    // An empty outcome returns a single message and skips the parts below.
    if (outcome.isEmpty) {
        return Strings.get(
            if (outcome.cancelled) "export.batch.cancelled" else "export.sections.batch.none",
        )
    }
    val cancelled = if (outcome.cancelled) Strings.get("export.batch.cancelled") else null
    // Unlike the card summary, this done part is always included for a non-empty outcome. Example:
    // a cancelled run with 4 papers and 1 failure gives the cancelled, done and failed parts in
    // that order, joined by spaces.
    val done = Strings.get("export.sections.batch.done", outcome.papers, outcome.dir.name)
    val failed = if (outcome.failed.isEmpty()) null else {
        Strings.get("export.batch.failed", outcome.failed.size)
    }
    return listOfNotNull(cancelled, done, failed).joinToString(" ")
}

/**
 * Like the section summary, with an extra note for papers counted by PaperCardBatch.dropped.
 */
internal fun cardOutcomeText(outcome: PaperBatch.Outcome<CardedPaper>): String {
    if (outcome.isEmpty) {
        // The card summary uses its own none key, while cancellation shares export.batch.cancelled
        // with the other batches.
        return Strings.get(if (outcome.cancelled) "export.batch.cancelled" else "ai.cards.none")
    }
    val dropped = PaperCardBatch.dropped(outcome)
    val cancelled = if (outcome.cancelled) Strings.get("export.batch.cancelled") else null
    // A non-empty outcome can still have zero papers, for example when every paper failed, and
    // then reports none instead of a done count of zero.
    val done = if (outcome.papers == 0) Strings.get("ai.cards.none") else {
        Strings.get("ai.cards.done", outcome.papers, outcome.dir.name)
    }
    val failed = if (outcome.failed.isEmpty()) null else {
        Strings.get("ai.cards.failed", outcome.failed.size)
    }
    // The dropped note is added only when the count is positive.
    val notFound = if (dropped > 0) Strings.get("ai.cards.dropped", dropped) else null
    // Example: 5 papers with 2 failed and 1 dropped, not cancelled, gives the done, failed and
    // dropped parts in that order.
    return listOfNotNull(cancelled, done, failed, notFound).joinToString(" ")
}

/**
 * The figure, table and needs-check counts come from extensions declared in FigureTableBatch,
 * which is why they are read inside with blocks.
 */
internal fun figureOutcomeText(outcome: PaperBatch.Outcome<FigureTableExtractor.Result>): String {
    if (outcome.isEmpty) {
        return Strings.get(
            if (outcome.cancelled) "export.batch.cancelled" else "export.figures.batch.none",
        )
    }
    val cancelled = if (outcome.cancelled) Strings.get("export.batch.cancelled") else null
    // The done text takes its arguments in this order: papers, figures, tables, then the output
    // directory's name.
    val done = Strings.get(
        "export.figures.batch.done",
        outcome.papers,
        with(FigureTableBatch) { outcome.figures },
        with(FigureTableBatch) { outcome.tables },
        outcome.dir.name,
    )
    // The check note is added only when at least one extracted item needs checking.
    val check = if (with(FigureTableBatch) { outcome.needsCheck } > 0) {
        // needsCheck is read again for the argument, in the same kind of with block as the
        // condition above.
        Strings.get("export.done.figures.check", with(FigureTableBatch) { outcome.needsCheck })
    } else {
        null
    }
    val failed = if (outcome.failed.isEmpty()) null else {
        // The failed part reports only how many papers failed, not which ones.
        Strings.get("export.batch.failed", outcome.failed.size)
    }
    // The check note comes between the done part and the failed count.
    return listOfNotNull(cancelled, done, check, failed).joinToString(" ")
}

/**
 * Any exception thrown while probing desktop support is treated as not supported, so the reveal
 * button is hidden instead of failing the composition.
 */
private fun canReveal(): Boolean = runCatching {
    // Because of the &&, getDesktop is called only when desktop support is reported.
    Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)
}.getOrDefault(false)
