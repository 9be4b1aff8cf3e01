package com.bradania.desktop.export

import com.bradania.desktop.library.UserActivity
import com.bradania.desktop.workspace.OpenPaper
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Runs the batch loop over [papers], extracting each into [dir] and recording it
 * in [tally]. The index is rewritten after every paper and once more, shielded
 * from cancellation, when the loop finishes or fails.
 */
internal suspend fun <R> PaperBatch<R>.runBatch(
    papers: List<OpenPaper>,
    onProgress: (current: Int, total: Int, title: String?) -> Unit,
    tally: PaperBatch.Tally<R>,
    dir: File,
): PaperBatch.Outcome<R> {
    // Creating the directory first lets every extraction and index write assume it exists.
    withContext(Dispatchers.IO) { dir.mkdirs() }
    // Stems are computed once for the whole list, so names[i] always belongs to papers[i].
    val names = uniqueStems(papers)
    begin()
    try {
        papers.forEachIndexed { i, paper ->
            coroutineContext.ensureActive()
            UserActivity.awaitPause()
            onProgress(i, papers.size, paper.title)
            val outcome = extractSafely(paper, dir, names[i])
            tally.add(PaperBatch.Row(paper, outcome))
            writeIndex(tally) // persist running state per paper
        }
        // A closing call with current equal to total and a null title marks completion.
        onProgress(papers.size, papers.size, null)
    } finally {
        // Persist the final state even when the loop was cancelled or failed.
        withContext(NonCancellable) { writeIndex(tally) }
    }
    // Reached only when every paper was processed; cancellation leaves by exception after the
    // finally block has written the index, so it never returns here.
    return tally.outcome(cancelled = false)
}
