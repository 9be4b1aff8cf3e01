/*
 * Runs one answer pass for the Check edition's text requests. It answers nothing unless Check is
 * installed and the owner is proven. It then clears other accounts' texts and answers the asked
 * requests through the worker with one shared Pass built from the library index. It ends by
 * sweeping the folder.
 */
package com.bradania.mendeley.family.check

import com.bradania.family.CheckTextRequest
import java.io.File

/**
 * Answers the Check edition's text requests for one edition: only while Check is installed and
 * the family owner's purchase of it is proven. Each pass answers the live requests (or only the
 * one named), then sweeps what no request needs any more.
 */
class CheckTextResponder(
    private val edition: String,
    private val root: () -> File,
    private val checkInstalled: () -> Boolean,
    private val ownerProven: () -> Boolean,
    private val requests: () -> List<CheckTextRequest>,
    private val library: suspend () -> CheckTextLibraryIndex,
    private val worker: CheckTextWorker,
    private val accountId: () -> String?,
) {
    /** What one pass did: how many requests it answered. */
    data class Result(val answered: Int)

    /** Runs one pass over the live requests, or over the request [only] when it is given. */
    suspend fun pass(only: String?): Result {
        /**
         * Both gates are checked before anything touches the folder.
         */
        if (!checkInstalled() || !ownerProven()) return Result(0)
        val folder = root()
        // Another account's texts never stay in the folder this account answers into.
        CheckTextFiles.keepFor(accountId(), edition, folder)
        val live = requests()
        val asked = if (only == null) live else live.filter { it.id == only }
        /**
         * With no live requests the library index is never loaded, and the sweep is given nothing
         * to keep.
         */
        if (live.isEmpty()) {
            CheckTextFiles.sweep(edition, emptySet(), folder, keeps = { false })
            return Result(0)
        }
        val index = library()
        val pass = CheckTextWorker.Pass(edition, folder, index)
        var answered = 0
        for (request in asked) {
            worker.answer(request, pass)
            // Counted once answer returns; an exception from the worker ends the pass before the
            // sweep.
            answered++
        }
        val kept = index.textFiles
        /**
         * The sweep keeps the ids of all live requests, not only the asked ones, so a pass for one
         * request leaves the others' files alone; the index's text files are passed as the keep
         * test.
         */
        CheckTextFiles.sweep(edition, live.mapTo(HashSet()) { it.id }, folder, keeps = { it in kept })
        return Result(answered)
    }
}
