package com.bradania.desktop.platform

import android.util.Log
import java.io.File
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.FileSystems
import java.nio.file.StandardOpenOption
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchService
import java.util.UUID

/**
 * One Bradania per data folder: the first launch owns a lock, every later launch is
 * woken instead.
 *
 * Asking the running one to open the panel goes across through a folder: the running
 * app watches it, reads the note and deletes it. One way only, nothing to answer.
 */
class SingleInstance(
    private val dataDir: File,
    private val readText: (File) -> String = { it.readText() },
) {
    private val lockFile: File = File(dataDir, LOCK_FILE)
    private val notes: File = File(dataDir, "instance")

    private var channel: FileChannel? = null
    private var lock: FileLock? = null

    /**
     * Claims the lock. `true` means this process now owns it and must go on. `false`
     * only when the lock is already held. Every real failure of the file system
     * answers `true`.
     */
    @Synchronized
    fun claim(): Boolean {
        // A second claim from the same owner returns true without reopening, so calling it twice
        // never reports the lock as held.
        if (lock != null) return true

        // The channel opens with CREATE and WRITE, so the lock file appears on first launch and
        // its content never matters; only the OS lock on it counts.
        dataDir.mkdirs()
        val opened = try {
            FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE)
        } catch (failure: Throwable) {
            Log.w(TAG, "instance lock not opened: " + failure::class.simpleName)
            return true
        }

        // A lock held by another process gives null from tryLock, which lands in the same branch
        // as an overlap within this process.
        val taken = try {
            // Already locked within this process counts as held, like a lock held elsewhere.
            opened.tryLock()
        } catch (alreadyHere: OverlappingFileLockException) {
            null
        } catch (failure: Exception) {
            Log.w(TAG, "instance lock not taken: " + failure::class.simpleName)
            opened.close()
            return true
        }

        if (taken == null) {
            opened.close()
            return false
        }

        // Channel and lock are kept open for the life of the process, since closing the channel
        // would drop the lock.
        channel = opened
        lock = taken
        return true
    }

    /** Asks whoever owns the lock to bring their panel up. Best effort, never throws. */
    fun askTheOtherToShow() {
        try {
            notes.mkdirs()
            File(notes, SHOW_PREFIX + UUID.randomUUID()).writeText("show")
        } catch (failure: Throwable) {
            Log.w(TAG, "could not ask the running app to show: " + failure::class.simpleName)
        }
    }

    /**
     * Puts one share into the running app's queue. Written under a different name and
     * renamed, so a reader can never take half a link. Best effort, never throws.
     */
    fun askTheOtherToOpen(link: String) {
        try {
            notes.mkdirs()
            val id = UUID.randomUUID()
            val partial = File(notes, PARTIAL_PREFIX + id)
            partial.writeText(link)
            // A failed rename throws here, so the failure is logged like any other and the partial
            // note is left unread, since take only lists open- names.
            check(partial.renameTo(File(notes, OPEN_PREFIX + id)))
        } catch (failure: Throwable) {
            Log.w(TAG, "could not hand the link to the running app: " + failure::class.simpleName)
        }
    }

    /**
     * Watches the folder on a daemon thread and reports show-requests and shared links.
     *
     * A show-request stands no matter how many arrive at once: one panel is shown, not
     * one for every copy that was started.
     */
    fun listen(onShow: () -> Unit, onOpen: (String) -> Unit = {}) {
        notes.mkdirs()
        // Handles notes that arrived before listening started.
        take(onShow, onOpen)

        val watcher = try {
            FileSystems.getDefault().newWatchService()
        } catch (failure: Throwable) {
            return
        }
        try {
            notes.toPath().register(watcher, StandardWatchEventKinds.ENTRY_CREATE)
        } catch (failure: Throwable) {
            return
        }

        // Being a daemon, this thread never keeps the process alive after the app exits.
        Thread({ watch(watcher, onShow, onOpen) }, "bradania-single-instance").apply {
            isDaemon = true
            start()
        }
    }

    private fun watch(watcher: WatchService, onShow: () -> Unit, onOpen: (String) -> Unit) {
        while (true) {
            val key = try {
                watcher.take()
            } catch (failure: Throwable) {
                return
            }
            // The events themselves are not used; the folder is listed again, which also catches
            // notes whose events were dropped or merged.
            key.pollEvents()
            take(onShow, onOpen)
            // A key that cannot be reset stops the thread for good, and nothing restarts
            // listening.
            if (!key.reset()) return // the folder is gone
        }
    }

    private fun take(onShow: () -> Unit, onOpen: (String) -> Unit) {
        val shows = notes.listFiles { child -> child.name.startsWith(SHOW_PREFIX) } ?: emptyArray()
        val links = (notes.listFiles { child -> child.name.startsWith(OPEN_PREFIX) } ?: emptyArray())
            .sortedBy { it.name }
        if (shows.isEmpty() && links.isEmpty()) return

        // Several show-requests collapse into one.
        shows.forEach { it.delete() }

        // Everything that arrived is read and deleted before any handler runs, so a
        // failing handler does not leave notes behind to be handled again.
        val texts = links.mapNotNull { note ->
            val text = readNote(note)?.take(MAX_LINK)
            note.delete()
            text
        }

        // Handler failures are ignored.
        try { onShow() } catch (ignored: Throwable) {}
        texts.forEach { text -> try { onOpen(text) } catch (ignored: Throwable) {} }
    }

    /**
     * Reads what was shared, trying a few times over. A note that can never be read
     * gives `null`.
     */
    private fun readNote(note: File): String? {
        repeat(READ_TRIES) { attempt ->
            try {
                return readText(note)
            } catch (failure: Throwable) {
                // Twenty tries with 50 ms between them give a writer about a second to finish
                // before the note is given up.
                if (attempt < READ_TRIES - 1) Thread.sleep(READ_WAIT_MS)
            }
        }
        return null
    }

    /** Releases the lock and closes its channel. */
    @Synchronized
    internal fun release() {
        // Each step is guarded on its own so a failed release still closes the channel and clears
        // both fields.
        try { lock?.release() } catch (ignored: Throwable) {}
        try { channel?.close() } catch (ignored: Throwable) {}
        lock = null
        channel = null
    }

    companion object {
        const val LOCK_FILE = "instance.lock"
        private const val SHOW_PREFIX = "show-"
        private const val OPEN_PREFIX = "open-"
        private const val PARTIAL_PREFIX = "partial-"
        private const val MAX_LINK = 8192
        private const val READ_TRIES = 20
        private const val READ_WAIT_MS = 50L
        private const val TAG = "Bradania"
    }
}
