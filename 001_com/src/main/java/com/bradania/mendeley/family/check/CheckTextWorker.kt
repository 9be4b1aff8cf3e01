/*
 * Answers one text-check request by alternating two steps: it settles papers from the structures
 * at hand and writes the result, then builds one missing structure and loops. Each settle starts
 * from the previous answer, first the one already on disk, and each write is given that previous
 * answer. Structures built here are held in memory by file id, and ids whose build failed are
 * handed back to every settle. No build starts while the reader is open; the loop polls at a fixed
 * pause and reports progress to the caller.
 */
package com.bradania.mendeley.family.check

import com.bradania.family.CheckTextAnswer
import com.bradania.family.CheckTextRequest
import java.io.File
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class CheckTextWorker(
    private val pdfs: CheckTextPdfs,
    private val readerIsOpen: suspend () -> Boolean,
    private val readerPauseMillis: Long = 2_000,
    private val now: () -> Instant = { Instant.now() },
) {
    data class Pass(
        val edition: String,
        val root: File,
        val library: CheckTextLibraryIndex,
    )

    data class Progress(
        val request: String,
        val settled: Int,
        val total: Int,
        val waitingForReader: Boolean,
        val complete: Boolean,
    )

    // Settles what the stored structures allow and writes it, then builds the
    // next missing structure once the reader is no longer open, and repeats
    // until nothing is left to build.
    suspend fun answer(
        request: CheckTextRequest,
        pass: Pass,
        progress: suspend (Progress) -> Unit = {},
    ): CheckTextAnswer {
        // Holds file ids whose build threw or returned null, passed to every settle call.
        val failed = HashSet<String>()
        // Structures this pass has just built, by the file they came from.
        val built = HashMap<String, String>()
        // Null when nothing is stored yet; the first write then has no previous answer.
        var current: CheckTextAnswer? =
            CheckTextFiles.answer(pass.edition, request.id, pass.root)
        var total = 0
        var settled = 0
        while (true) {
            val pass0 = CheckTextAnswering.settle(
                request = request,
                edition = pass.edition,
                root = pass.root,
                library = pass.library,
                previous = current,
                failed = failed,
                now = now(),
                contentSha1 = pdfs::contentSha1,
                structure = { paper, sha -> paper.fileId?.let { built[it] } ?: pdfs.storedStructure(paper, sha) },
            )
            CheckTextAnswering.write(pass0.answer, current, pass.root)
            current = pass0.answer
            total = pass0.answer.papers.size
            // Settled counts papers no longer PENDING; for example, 5 papers with 2 pending give
            // 3.
            settled = total - pass0.answer.papers.count {
                it.status == CheckTextAnswer.Status.PENDING
            }
            val next = pass0.toBuild.firstOrNull()
            // Ends when nothing is left to build or the coroutine is no longer active, and reports
            // complete as the answer states it.
            if (next == null || !currentCoroutineContext().isActive) {
                progress(Progress(request.id, settled, total, waitingForReader = false, complete = current.complete))
                return current
            }
            var announced = false
            while (readerIsOpen()) {
                // The waiting notice is sent once per wait, not on each poll.
                if (!announced) {
                    announced = true
                    progress(Progress(request.id, settled, total, waitingForReader = true, complete = false))
                }
                delay(readerPauseMillis)
            }
            progress(Progress(request.id, settled, total, waitingForReader = false, complete = false))
            // A build candidate without a file id ends the call with the current answer.
            val fileId = next.fileId ?: return current
            val structure = try {
                pdfs.build(next)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                null
            }
            if (structure != null) built[fileId] = structure else failed += fileId
        }
    }
}
