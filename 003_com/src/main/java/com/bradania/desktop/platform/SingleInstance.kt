package com.bradania.desktop.platform

import android.util.Log
import java.io.File
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.FileSystems
import java.nio.file.StandardOpenOption
import java.nio.file.StandardWatchEventKinds
import java.util.UUID

/**
 * Keeps a single running copy of Bradania per data directory.
 *
 * The first copy takes a file lock in [dataDir]. A later launch that cannot take it leaves a
 * note in the `instance` directory instead, asking the running copy to come to the front or to
 * open a link; the running copy watches that directory and acts on the notes.
 */
class SingleInstance(private val dataDir: File) {

    private var channel: FileChannel? = null
    private var lock: FileLock? = null

    /** Directory where a second launch leaves its show and open notes for the running copy. */
    private val notes: File
        get() = File(dataDir, "instance")

    /** Took the lock. False means another copy of Bradania owns this account. */
    @Synchronized
    fun claim(): Boolean {
        // A repeated claim in the same object succeeds without locking again.
        if (lock != null) return true
        dataDir.mkdirs()
        val opened = runCatching {
            FileChannel.open(File(dataDir, LOCK_FILE).toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE)
        }.getOrElse {
            Log.w(TAG, "instance lock not opened: ${it::class.simpleName}")
            // An unopenable lock file lets this copy start as if it were the only one.
            return true
        }
        val held = try {
            opened.tryLock()
        } catch (_: OverlappingFileLockException) {
            // Already locked through another channel of this process.
            null
        } catch (e: Exception) {
            // A filesystem that cannot lock is no reason to keep the app from starting.
            Log.w(TAG, "instance lock not taken: ${e::class.simpleName}")
            opened.close()
            return true
        }
        // A null from tryLock means another process holds the lock. The channel is closed so the
        // failed attempt leaves nothing open.
        if (held == null) {
            opened.close()
            return false
        }
        // The channel is kept open for as long as the lock is held, because closing it would drop
        // the lock.
        channel = opened
        lock = held
        return true
    }

    /**
     * Leaves a note asking the running copy to come to the front. Failures are logged, not thrown.
     */
    fun askTheOtherToShow() {
        runCatching {
            notes.mkdirs()
            File(notes, SHOW_PREFIX + UUID.randomUUID()).writeText("show")
        }.onFailure { Log.w(TAG, "could not ask the running app to show: ${it::class.simpleName}") }
    }

    /**
     * Hands a link to the running copy. Written under a partial name and renamed into place, so
     * the watcher never sees a half written note: the rename is what publishes it.
     */
    fun askTheOtherToOpen(link: String) {
        runCatching {
            notes.mkdirs()
            val id = UUID.randomUUID()
            val written = File(notes, PARTIAL_PREFIX + id)
            written.writeText(link)
            // A failed rename throws here and ends up in the log below. The note keeps its partial
            // name, so the watcher ignores it.
            check(written.renameTo(File(notes, OPEN_PREFIX + id)))
        }.onFailure { Log.w(TAG, "could not hand the link to the running app: ${it::class.simpleName}") }
    }

    /**
     * Handles the notes already waiting, then watches for new ones on a daemon thread.
     * Gives up quietly if the directory cannot be watched.
     */
    fun listen(onShow: () -> Unit, onOpen: (String) -> Unit = {}) {
        notes.mkdirs()
        take(onShow, onOpen)
        val watcher = runCatching { FileSystems.getDefault().newWatchService() }.getOrNull() ?: return
        runCatching {
            // Only new notes matter; the ones already there were handled above.
            notes.toPath().register(watcher, StandardWatchEventKinds.ENTRY_CREATE)
        }.getOrElse { return }

        Thread(
            {
                while (true) {
                    // The thread ends if waiting is interrupted or the watcher is closed.
                    val key = runCatching { watcher.take() }.getOrNull() ?: return@Thread
                    // The events themselves are discarded. The directory is rescanned instead, so
                    // events that arrive together or get dropped still lead to every note being
                    // handled.
                    key.pollEvents()
                    take(onShow, onOpen)
                    // A failed reset means the directory can no longer be watched: stop instead
                    // of spinning on a dead key.
                    if (!key.reset()) return@Thread
                }
            },
            "bradania-single-instance",
        ).apply {
            // As a daemon, this thread never keeps the process alive on its own.
            isDaemon = true
            start()
        }
    }

    /** Reads and removes the pending notes, then hands them on. */
    private fun take(onShow: () -> Unit, onOpen: (String) -> Unit) {
        // A missing or unreadable directory yields null, which is treated as no notes.
        val shows = notes.listFiles { file -> file.name.startsWith(SHOW_PREFIX) } ?: emptyArray()
        // Oldest first: links opened together keep the order in which they were sent.
        val links = (notes.listFiles { file -> file.name.startsWith(OPEN_PREFIX) } ?: emptyArray())
            .sortedBy { it.lastModified() }
        // Nothing is pending, so neither callback runs.
        if (shows.isEmpty() && links.isEmpty()) return

        // Deleted before they are handled, so a routine that fails does not turn into an endlessly repeating one.
        shows.forEach { it.delete() }
        val texts = links.mapNotNull {
            // A note that cannot be read is still deleted and contributes no link.
            val text = runCatching { it.readText().take(MAX_LINK) }.getOrNull()
            it.delete()
            text
        }

        // The show runs first and is not stopped by a failing link.
        runCatching { onShow() }
        texts.forEach { runCatching { onOpen(it) } }
    }

    /** Releases the lock and closes its channel, ignoring failures. */
    @Synchronized
    internal fun release() {
        // The lock is released before its channel is closed. Each step is guarded separately, so
        // one failing does not skip the other.
        runCatching { lock?.release() }
        runCatching { channel?.close() }
        lock = null
        channel = null
    }

    companion object {
        /** Name of the lock file inside the data directory. */
        const val LOCK_FILE = "instance.lock"

        // Note name prefixes: a show brings the window forward, an open carries a link,
        // a partial is an open note still being written.
        private const val SHOW_PREFIX = "show-"
        private const val OPEN_PREFIX = "open-"
        private const val PARTIAL_PREFIX = "partial-"

        // Most characters of a note read as a link.
        private const val MAX_LINK = 8192

        private const val TAG = "Bradania"
    }
}
