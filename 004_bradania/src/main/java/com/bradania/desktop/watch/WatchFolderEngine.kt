/*
 * Runs single passes over a watched local folder. A pass lists the folder, classifies the entries
 * against the processed ledgers, renames fresh PDFs to resolved paper titles when the mode
 * renames, and uploads them through a WatchFolderUploader when the mode imports. run drives the
 * steps in order: gates, listing, scan and applyScan, rename, the add loop, and then done, which
 * records lastCounts. The process-local sets renameSettled and refused are guarded by
 * synchronized(this) and cleared by forgetAttempts. Dependencies are injected as functions, so
 * unlock state, mode, online state and clock are read when a pass needs them.
 */
package com.bradania.desktop.watch

import android.content.Context
import android.util.Log
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.library.AddPdfTitle
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.observability.Analytics
import com.bradania.mendeley.rename.PaperFilenameSanitizer
import com.bradania.zotero.rename.PaperRenameApp
import com.bradania.mendeley.rename.PaperRenameDiagnostics
import com.bradania.mendeley.rename.PaperRenameService
import com.bradania.zotero.rename.PdfiumPaperReader
import com.bradania.mendeley.sync.WatchFolderMode
import com.bradania.zotero.sync.WatchedFolderScan
import com.bradania.zotero.sync.WatchedFolderStore
import com.bradania.zotero.ui.AppPrefs
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * One pass of the watch folder — every fresh PDF in the chosen folder is renamed (when the mode
 * renames) and then added to Zotero (when the mode imports). The dedup ledgers live in
 * [WatchedFolderStore] and "fresh" is decided by [WatchedFolderScan.scan].
 *
 * The engine keeps **no** background scheduler of its own: the host decides *when* to run a pass.
 */
class WatchFolderEngine(
    private val context: Context,
    private val files: WatchFolderFiles,
    private val uploader: () -> WatchFolderUploader?,
    private val isUnlocked: () -> Boolean = { BillingStore.entitlements.isUnlocked },
    private val mode: () -> WatchFolderMode = { AppPrefs.watchFolderMode },
    private val renameService: suspend () -> PaperRenameService = { PaperRenameApp.service(context) },
    private val isOnline: () -> Boolean = { true },
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** Why a run's add failed — classified for the diagnostics line and the pass result. */
    enum class Failure { OFFLINE, SIGN_IN, REFUSED, UNREADABLE }

    // Locked, NoFolder and SignedOut end a pass before anything is listed, and Unavailable ends it
    // once the listing fails. Only Done follows a scan.
    sealed interface Result {
        /** The watch feature is not unlocked. */
        data object Locked : Result

        /** Nothing chosen yet (or the folder is no longer a local path this machine can see). */
        data object NoFolder : Result

        /** Importing is on but no account is signed in — nothing uploaded. */
        data object SignedOut : Result

        /** The folder exists but couldn't be read (unmounted share, removed directory, …). */
        data object Unavailable : Result

        /**
         * The defaults are zero or empty, so a rename-only pass sets just renamed, unsettled and
         * retry.
         */
        data class Done(
            /** Documents added to Zotero this run. */
            val created: List<ZoteroClient.RemoteDocument> = emptyList(),
            /** PDFs renamed to their resolved paper title this run (renaming on). */
            val renamed: Int = 0,
            val failures: Int = 0,
            /** The first add failure's class, for the diagnostics line (null when clean). */
            val failure: Failure? = null,
            /** Candidates that could not be proven settled (placeholders / files mid-sync). */
            val unsettled: Int = 0,
            /** Left for a later run: a rename deferred while offline, or an add that failed offline —
             *  nothing recorded, so a later run with the connection back picks them up. */
            val retry: Boolean = false,
            /** Known-bad files still inside their backoff window. */
            val waiting: Int = 0,
        ) : Result
    }

    /** Backoff bookkeeping for a file Zotero refused — in memory only, per process. */
    private class Refusal(val count: Int, val nextAttemptAt: Long)

    // Holds the chosen folder (treeUri), the processed ledgers and the stat cache that every pass
    // reads and updates.
    internal val store = WatchedFolderStore(context)

    // Lazy, so diagnostics are created only once a pass first reaches the scan step.
    private val diagnostics: PaperRenameDiagnostics by lazy { PaperRenameApp.diagnostics(context) }

    /** Fingerprints whose rename has already run (or was confirmed unnecessary) this process. */
    private val renameSettled = HashSet<String>()

    /** Files refused by Zotero — see [Refusal]. */
    private val refused = HashMap<String, Refusal>()

    /** Per-category counts of the last pass: fresh, skipped, unsettled, renamed, added, failures. */
    @Volatile
    var lastCounts: Map<String, Int> = emptyMap()
        // Volatile because done replaces the whole map from the pass's thread while readers take
        // it without a lock.
        private set

    /** Forgets this process's rename marks and refusal backoffs. */
    fun forgetAttempts() {
        // This is the same lock that every read and write of both collections takes.
        synchronized(this) {
            renameSettled.clear()
            refused.clear()
        }
    }

    /**
     * Runs one pass against [files]'s currently chosen folder.
     *
     * @param isStale checked before each rename and before every upload — a stale pass stops early.
     *   An upload that has already started runs to completion (`withContext(NonCancellable)`).
     * @param onImporting called with a file's name right before its upload starts.
     */
    suspend fun run(
        isStale: () -> Boolean = { false },
        onImporting: (String) -> Unit = {},
    ): Result {
        // The unlock check comes first, so a locked feature reports Locked even when no folder is
        // chosen.
        if (!isUnlocked()) return Result.Locked
        val treeUri = store.treeUri ?: return Result.NoFolder
        val folder = WatchFolderFiles.toPath(treeUri) ?: return Result.NoFolder
        // Mode and uploader are read once, so the whole pass works from a single snapshot even if
        // the settings change mid-pass.
        val watchMode = mode()
        val upload = uploader()
        // With importing on there must be an account to import into.
        if (watchMode.imports && upload == null) return Result.SignedOut

        // A null listing means the folder itself could not be read, which is different from an
        // empty folder. Scan and ledger updates are skipped in that case.
        val listing = withContext(Dispatchers.IO) { files.list(folder) } ?: return Result.Unavailable
        // Classify the listing against the ledgers; content keys are computed only when the stat
        // cache has none.
        val scanned = withContext(Dispatchers.IO) { scan(listing) }
        // The ledgers are updated from the scan before any rename or upload, so the stat cache
        // records the keys that were just hashed even if the pass ends early.
        store.applyScan(scanned)
        // The scan's skip count goes to the rename diagnostics whatever the mode.
        diagnostics.recordScanSkips(scanned.skipped)

        // fresh may be swapped below for rename's list, whose renamed entries point at their new
        // paths.
        var fresh = scanned.fresh
        var renamed = 0
        var retry = false
        // In rename-and-import mode, markProcessed is false. The add loop decides whether a file
        // counts as processed, so a renamed file is still uploaded.
        if (watchMode.renames && fresh.isNotEmpty()) {
            val result = rename(
                folder = folder,
                found = fresh,
                existingNames = listing.names,
                markProcessed = !watchMode.imports,
                isStale = isStale,
            )
            fresh = result.found
            renamed = result.renamed
            retry = result.deferred
        }
        // Rename-only: no uploads.
        if (!watchMode.imports) {
            // created and failures stay at their defaults here; unsettled counts only what the
            // listing could not prove settled.
            return done(scanned, Result.Done(renamed = renamed, unsettled = listing.unsettled, retry = retry))
        }
        // This is reached only in import mode, where the check above has already returned
        // SignedOut for a null uploader. It also narrows upload to non-null for the loop below.
        if (upload == null) return Result.SignedOut

        val created = ArrayList<ZoteroClient.RemoteDocument>()
        var failures = 0
        var failure: Failure? = null
        var unsettled = listing.unsettled
        var waiting = 0
        // Files that are unsettled, waiting or failed offline are never written to a ledger here,
        // so the next pass sees them as fresh again.
        for (candidate in fresh) {
            // A stale pass leaves the remaining candidates unrecorded, so the next pass meets them
            // as fresh.
            if (isStale()) break
            // Skip files still inside their refusal backoff.
            val wait = synchronized(this) { refused[candidate.fingerprint]?.nextAttemptAt }
            // Files still inside their backoff window are skipped without a read, and are counted
            // as waiting instead of as failures.
            if (wait != null && clock() < wait) {
                waiting++
                continue
            }
            // The name is reported before the read, so it shows even for a file that then fails to
            // read.
            onImporting(candidate.name)
            val bytes = try {
                withContext(Dispatchers.IO) { files.readIfUnchanged(candidate) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "watched PDF unreadable: ${e::class.simpleName}")
                // A read error counts as a failure but sets no backoff, so the file is tried again
                // on the next pass.
                failures++
                failure = failure ?: Failure.UNREADABLE
                Analytics.pdfAddFailed(
                    stage = "read",
                    reason = Analytics.classify(e),
                    itemType = "document",
                    state = WATCH_STATE,
                    via = Analytics.AddVia.WATCH_FOLDER,
                )
                continue
            }
            // Gone, or changed since it was listed (still downloading): keep the candidacy, move on.
            if (bytes == null || bytes.isEmpty()) {
                // An empty read counts as unsettled, the same as a file that is gone or changed.
                unsettled++
                continue
            }
            try {
                // The start time for the upload duration, which is reported in seconds; for
                // example, 2,500 ms is reported as 2.5.
                val t0 = clock()
                // NonCancellable lets an upload that has started, and its retitle, finish even
                // when the caller's scope is cancelled. Without it a cancelled pass could leave a
                // document on the server that was never counted or cleared from the refusal map.
                val added = withContext(NonCancellable) {
                    // The title fix-up runs inside the same non-cancellable block, so the document
                    // returned is the one that counts.
                    retitled(upload, upload.createFromPdf(candidate.name, bytes), candidate.name)
                }
                created.add(added)
                // A file is marked processed only after the add succeeds; no failure path writes
                // to the ledger.
                store.markProcessed(candidate.fingerprint)
                // A successful add clears any earlier refusal, so a later refusal of the same
                // content starts again from the base backoff.
                synchronized(this) { refused.remove(candidate.fingerprint) }
                Analytics.pdfAddSucceeded(
                    "document",
                    "server",
                    (clock() - t0) / 1000.0,
                    bytes.size.toLong(),
                    WATCH_STATE,
                    via = Analytics.AddVia.WATCH_FOLDER,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failures++
                Analytics.pdfAddFailed(
                    stage = "upload",
                    reason = Analytics.classify(e),
                    itemType = "document",
                    state = WATCH_STATE,
                    via = Analytics.AddVia.WATCH_FOLDER,
                )
                // classify maps network errors to OFFLINE, auth and unsigned errors to SIGN_IN,
                // and everything else to REFUSED.
                val reason = classify(e)
                Log.w(TAG, "watched PDF not added: ${e::class.simpleName} ($reason)")
                // Only the first failure's class is kept for diagnostics, while failures counts
                // every one.
                failure = failure ?: reason
                when (reason) {
                    // Offline / signed out fail every file alike: keep the candidacy and stop here.
                    // Only offline asks for a retry.
                    Failure.OFFLINE, Failure.SIGN_IN -> {
                        // Once retry is set, a later SIGN_IN break does not clear it.
                        retry = retry || reason == Failure.OFFLINE
                        // The break leaves every later candidate untouched for the next pass.
                        break
                    }
                    // A file the server refuses: remember the refusal with a growing backoff (in
                    // memory) and keep going with the rest.
                    Failure.REFUSED, Failure.UNREADABLE -> noteRefused(candidate.fingerprint)
                }
            }
        }
        // Both exits of the import path go through done, so lastCounts always reflects the pass
        // just run.
        return done(
            scanned,
            Result.Done(
                created = created,
                renamed = renamed,
                failures = failures,
                failure = failure,
                unsettled = unsettled,
                retry = retry,
                waiting = waiting,
            ),
        )
    }

    /**
     * Renames the fresh arrivals to their resolved paper title and returns the list the add loop
     * works on, with renamed entries pointing at their new paths. Settlement is remembered per
     * fingerprint for this process, so a settled file is not looked up again.
     */
    private suspend fun rename(
        folder: Path,
        found: List<WatchedFolderScan.Found>,
        existingNames: Set<String>,
        markProcessed: Boolean,
        isStale: () -> Boolean,
    ): Renamed {
        // Settlement is tracked per process in renameSettled and checked under the engine's lock,
        // because forgetAttempts may clear it from another thread.
        val todo = found.filter { f -> synchronized(this) { f.fingerprint !in renameSettled } }
        // Returning the input list unchanged skips building the rename service.
        if (todo.isEmpty()) {
            // Everything was already settled this process.
            return Renamed(found, 0, false)
        }

        // The service is obtained only when at least one item still needs a rename.
        val service = renameService()
        // A working copy of the listed names, updated as files move, so collision checks see
        // earlier moves made in this pass.
        val names = existingNames.toMutableSet()
        var renamed = 0
        var deferred = false
        val result = found.map { item ->
            // Only unsettled items with a local path are read.
            if (item !in todo || isStale()) return@map item
            // An entry whose handle is not a Path is returned unchanged and not settled, so it is
            // considered again next pass.
            val file = item.entry.handle as? Path ?: return@map item

            // runCatching would also catch cancellation, so that is rethrown; any other failure is
            // treated like a missing name.
            val outcome = runCatching { PdfiumPaperReader.outcome(file.toFile(), item.name, service) }
                .onFailure { if (it is CancellationException) throw it }
                .getOrNull()
            val filename = outcome?.filename
            if (outcome == null || filename == null) {
                // No name while an online lookup was possible but the network is down: defer instead
                // of settling, so a later run tries again.
                if (service.resolver.lookup != null && !isOnline()) {
                    // A deferred item is not settled, and the flag becomes the pass's retry.
                    deferred = true
                } else {
                    // With no lookup configured, or with the network up, a missing name is final
                    // for this process. markProcessed is false, so the file can still be imported.
                    settle(item, false)
                }
                return@map item
            }
            // Already named that way.
            if (outcome.unchanged) {
                // In rename-only mode an already-correct name counts as processed; in import mode
                // the add loop decides.
                settle(item, markProcessed)
                return@map item
            }

            // Never overwrite: a colliding name is disambiguated.
            val target = PaperFilenameSanitizer.disambiguate(
                filename,
                isTaken = { candidate ->
                    candidate != item.name &&
                        (names.any { it.equals(candidate, ignoreCase = true) } ||
                            Files.exists(folder.resolve(candidate)))
                },
            )
            // Disambiguation can settle on the current name, for example when only the case
            // differs from an existing entry. In that case nothing is moved.
            if (target == item.name) {
                settle(item, markProcessed)
                return@map item
            }
            val moved = try {
                // files.rename returns the path the file ended up at, which the rebuilt entry
                // uses.
                withContext(Dispatchers.IO) { files.rename(file, folder.resolve(target)) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The failure goes to the diagnostics log rather than to the pass result.
                diagnostics.recordMoveFailure(e)
                // A failed move is settled without marking it processed. The file is not renamed
                // again this process, but it still goes on to the add loop under its old path.
                settle(item, false)
                return@map item
            }
            // Keeping names in step with the moves stops two files in one pass from being given
            // the same target.
            names.remove(item.name)
            names.add(target)
            // Only actual moves are counted; unchanged, disambiguated-to-same and failed items are
            // not.
            renamed++
            if (markProcessed) store.noteRenamed(item.name, item.fingerprint)
            // Settled for this process.
            synchronized(this) { renameSettled.add(item.fingerprint) }

            // The renamed entry carries the moved file's own mtime. This matters because
            // readIfUnchanged in the add loop compares against the entry, and the rename may have
            // touched the timestamp. If the stat fails, the listed time is used instead.
            val movedTime = runCatching { Files.getLastModifiedTime(moved).toMillis() }
                .getOrElse { item.entry.lastModified }
            // The fingerprint is carried over unchanged, since renaming does not change the
            // content, so the ledgers and the refusal map still match this file.
            WatchedFolderScan.Found(
                WatchedFolderScan.Entry(target, item.entry.size, movedTime, true, moved),
                item.fingerprint,
            )
        }
        // deferred becomes the pass's retry flag in run.
        return Renamed(result, renamed, deferred)
    }

    // Carries the list for the add loop, the move count and whether any rename was put off for the
    // network.
    private class Renamed(
        val found: List<WatchedFolderScan.Found>,
        val renamed: Int,
        val deferred: Boolean,
    )

    // Settles an item for this process; the ledger is written only when markProcessed is true.
    private fun settle(item: WatchedFolderScan.Found, markProcessed: Boolean) {
        synchronized(this) { renameSettled.add(item.fingerprint) }
        if (markProcessed) store.markProcessed(item.fingerprint)
    }

    private fun noteRefused(fingerprint: String) {
        synchronized(this) {
            // The count starts at 1 on the first refusal and grows until a successful add or
            // forgetAttempts removes the entry.
            val attempts = (refused[fingerprint]?.count ?: 0) + 1
            // Doubling is capped by the shift limit and by REFUSED_RETRY_MAX_MILLIS: attempt 1
            // waits 60 s, attempt 2 waits 120 s, and attempt 6 would give 32 min. Attempt 7 onward
            // would shift by 6 to 64 min, so the 60 min cap holds them at 3,600,000 ms. Capping
            // the shift also keeps the Long from overflowing however many refusals pile up.
            val backoff = (REFUSED_RETRY_MILLIS shl (attempts - 1).coerceAtMost(6))
                .coerceAtMost(REFUSED_RETRY_MAX_MILLIS)
            // The stored deadline is an absolute clock time that the add loop compares against
            // clock().
            refused[fingerprint] = Refusal(attempts, clock() + backoff)
        }
    }

    /** Sets a usable title on a freshly added document when its own is unusable; a failure here
     *  never fails the add. */
    internal suspend fun retitled(
        upload: WatchFolderUploader,
        created: ZoteroClient.RemoteDocument,
        name: String,
    ): ZoteroClient.RemoteDocument {
        // A usable title returns the document as created, without any network call.
        if (!AddPdfTitle.isUnusable(created.title, name)) return created
        val fallback = AddPdfTitle.prefill(created.title, name)
        // An empty fallback, or one equal to the current title, would change nothing, so the
        // network call is skipped.
        if (fallback.isNotEmpty() && fallback != created.title) {
            try {
                // On success the retitled document replaces the created one in the pass result.
                return upload.retitle(created, fallback)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "watched PDF title not set: ${e::class.simpleName}")
            }
        }
        return created
    }

    /**
     * Marks every fresh file in the chosen folder as processed without uploading it — returns how
     * many it marked.
     */
    suspend fun markExistingAsProcessed(): Int {
        // Returns 0 for a missing folder and for an unreadable one alike, so callers cannot tell
        // these apart from an empty folder.
        val treeUri = store.treeUri ?: return 0
        // Unlike run, there is no unlock, mode or sign-in gate here.
        val folder = WatchFolderFiles.toPath(treeUri) ?: return 0
        val listing = withContext(Dispatchers.IO) { files.list(folder) } ?: return 0
        val scanned = withContext(Dispatchers.IO) { scan(listing) }
        // The scan is applied to the ledgers before marking, the same order that run uses.
        store.applyScan(scanned)
        var marked = 0
        for (found in scanned.fresh) {
            // Every fresh file is marked, whatever the mode, and none is renamed or uploaded.
            store.markProcessed(found.fingerprint)
            marked++
        }
        return marked
    }

    /**
     * Counts candidate PDFs in [folder] whose cached content key is not in the processed ledger.
     * The walk is a directory stream, so no listing is built; 0 when the folder cannot be read.
     */
    suspend fun countUnknown(folder: Path): Int = withContext(Dispatchers.IO) {
        // One snapshot of the ledgers serves the whole walk.
        val state = store.processedState()
        // Any I/O error partway through the walk discards the partial count and yields 0.
        runCatching {
            // The stream lists only the folder's direct entries, and use closes it even when the
            // walk throws.
            Files.newDirectoryStream(folder).use { stream ->
                stream.count { path ->
                    val name = path.fileName.toString()
                    // Only regular files with a candidate name are considered.
                    if (WatchFolderFiles.isCandidateName(name) && Files.isRegularFile(path)) {
                        val entry = WatchedFolderScan.Entry(
                            name,
                            Files.size(path),
                            Files.getLastModifiedTime(path).toMillis(),
                            true,
                        )
                        // The lookup uses the same stat key that scan fills, so only files scanned
                        // before with an unchanged size and mtime can be recognised.
                        val key = state.statCache[WatchedFolderScan.statKey(entry)]
                        // A file with no cached key is counted as unknown. No hashing is done
                        // here, so new content whose stat is not cached is always counted.
                        !(key != null && key in state.content)
                    } else {
                        // Directories and non-candidate names never count.
                        false
                    }
                }
            }
        }.getOrDefault(0)
    }

    /** Scans a listing against the processed ledgers; content keys come from the stat cache when
     *  possible. */
    private fun scan(listing: WatchFolderFiles.Listing): WatchedFolderScan.Outcome {
        // The ledger snapshot is taken once and shared by the cache lookup and the classification.
        val state = store.processedState()
        // PdfEntryCheck filters the entries through files.looksLikePdf.
        return WatchedFolderScan.scan(
            listing.entries,
            state,
            // Reuse the cached content key when the stat matches; hash the file otherwise.
            { entry ->
                state.statCache[WatchedFolderScan.statKey(entry)]?.substringAfter('|')
                    ?: files.sha1(entry)
            },
            PdfEntryCheck(files),
        )
    }

    private fun done(scan: WatchedFolderScan.Outcome, result: Result.Done): Result.Done {
        // The map is replaced as a whole, so a reader always sees the counts of one pass together.
        lastCounts = mapOf(
            "fresh" to scan.fresh.size,
            "skipped" to scan.skipped,
            "unsettled" to result.unsettled,
            "renamed" to result.renamed,
            "added" to result.created.size,
            "failures" to result.failures,
        )
        // The lastCounts map is always refreshed; this edition's analytics has no watch-folder
        // scan event, the adds are reported one by one above.
        return result
    }

    companion object {
        /**
         * This is the log tag for every warning the engine writes.
         */
        private const val TAG = "BradaniaWatch"
        /**
         * This is the state value passed with every add analytics event from this engine.
         */
        private const val WATCH_STATE = "background"

        /**
         * Base backoff after a refused add; it doubles per refusal up to [REFUSED_RETRY_MAX_MILLIS].
         */
        const val REFUSED_RETRY_MILLIS = 60_000L
        /**
         * This caps the backoff at 60 minutes; from the seventh refusal onward every wait is this
         * long.
         */
        const val REFUSED_RETRY_MAX_MILLIS = 3_600_000L

        /**
         * Why an add did not happen, in the terms the result line can show. OFFLINE/SIGN_IN leave
         * the candidacy for a later run; a server refusal (REFUSED) is remembered per fingerprint
         * with a backoff instead.
         */
        fun classify(error: Throwable): Failure = when (Analytics.classify(error)) {
            // A network failure is retried on a later pass rather than backed off per file.
            Analytics.FailureReason.NETWORK -> Failure.OFFLINE
            Analytics.FailureReason.AUTH, Analytics.FailureReason.UNSIGNED -> Failure.SIGN_IN
            else -> Failure.REFUSED
        }
    }
}
