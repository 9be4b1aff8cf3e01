/*
 * Schedules and performs catalogue writes for one edition. noteChange launches at most one delayed
 * job on the scope, which calls write and passes its Outcome to changed. write runs under a mutex.
 * While the subscription is locked it removes the catalogue and publishes null. Otherwise it
 * builds the catalogue, rewrites the file only when it differs, and publishes the result.
 * linksMayHaveChanged makes the next write read the links file again.
 */
package com.bradania.mendeley.family.latex

import com.bradania.family.Catalogue
import com.bradania.family.CollectionLinks
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps one edition's LaTeX catalogue written while the subscription is unlocked, and removes it
 * once it is not. Changes are coalesced: a burst of [noteChange] calls leads to one write.
 */
class LaTeXFamilyWriter(
    private val edition: String,
    private val files: LaTeXFamilyFiles,
    private val isUnlocked: () -> Boolean,
    private val catalogue: suspend () -> LaTeXCatalogue.Input,
    private val scope: CoroutineScope,
    private val changed: (Outcome) -> Unit = {},
    private val now: () -> Instant = Instant::now,
) {
    /** What one write did to the catalogue file. */
    enum class Outcome { WRITTEN, UNCHANGED, REMOVED, FAILED }

    companion object {
        /** How often the catalogue is looked at again without being told of a change. */
        const val SCAN_INTERVAL_MILLIS = 5 * 60 * 1000L

        /** How long a change waits, so the changes that follow it fold into one write. */
        const val SETTLE_MILLIS = 2_000L
    }

    // Serializes write, so a scheduled write and a direct call never interleave their read,
    // compare and write steps.
    private val writing = Mutex()

    // Read and replaced only inside synchronized(this).
    private var pending: Job? = null

    /** The links as last read; null until read, and again after [linksMayHaveChanged]. */
    @Volatile
    private var links: CollectionLinks? = null

    // A separate flag, because links can still be null after a successful read.
    @Volatile
    private var linksRead = false

    /** Something the catalogue is made from changed: write it after [delayMillis]. */
    fun noteChange(delayMillis: Long = SETTLE_MILLIS) {
        synchronized(this) {
            // A write already waiting takes this change too.
            if (pending?.isActive == true) return
            // For example, calls at 0, 0.5 and 1.5 seconds with the default delay give one write
            // about 2 seconds after the first call; the two later calls return early.
            pending = scope.launch {
                delay(delayMillis)
                // Cleared before the write starts, so a change noted while the write runs
                // schedules a new write instead of being folded into one that may already have
                // read its inputs.
                synchronized(this@LaTeXFamilyWriter) { pending = null }
                changed(write())
            }
        }
    }

    /** The links file may have changed: read it again on the next write, which is asked for now. */
    fun linksMayHaveChanged() {
        // If a write is already pending, noteChange adds nothing, and that pending write sees the
        // reset flag.
        linksRead = false
        noteChange()
    }

    /** Writes the catalogue (or removes it while locked) and publishes what was made. */
    suspend fun write(): Outcome = writing.withLock {
        try {
            if (!isUnlocked()) {
                LaTeXFamilyState.publish(null)
                // REMOVED only when removeCatalogue reports that it removed something; otherwise
                // UNCHANGED.
                return@withLock if (files.removeCatalogue()) Outcome.REMOVED else Outcome.UNCHANGED
            }
            if (!linksRead) {
                links = LaTeXMarks.links(files.readLinks())
                linksRead = true
            }
            val made = LaTeXCatalogue.build(edition, now(), catalogue(), links)
            // A catalogue file that is absent, or that cannot be decoded, is compared as null.
            val written = files.readCatalogue()?.let { runCatching { Catalogue.decode(it) }.getOrNull() }
            val outcome = if (LaTeXCatalogue.same(written, made)) {
                Outcome.UNCHANGED
            } else {
                files.writeCatalogue(made.encode())
                Outcome.WRITTEN
            }
            // Also published on UNCHANGED, so the state holds the catalogue after every successful
            // write.
            LaTeXFamilyState.publish(made)
            outcome
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that it stops the coroutine instead of being reported as
            // FAILED; every other exception becomes FAILED and reaches changed.
            throw error
        } catch (error: Exception) {
            Outcome.FAILED
        }
    }
}
