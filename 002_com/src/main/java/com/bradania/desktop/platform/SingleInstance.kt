/*
 * Keeps one running instance per data directory by holding a file lock, and lets a later launch
 * pass a show request or a link to the running one through small note files. A launch calls claim;
 * if that returns false, it calls askTheOtherToShow instead of starting. The running instance
 * calls listen, which handles waiting notes and then watches the folder on a daemon thread.
 */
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

class SingleInstance(
    private val dataDir: File,
    private val readText: (File) -> String = File::readText,
) {

    private val notes: File get() = File(dataDir, "instance")

    /**
     * Closing the channel would drop the lock, so both stay open until release.
     */
    private var channel: FileChannel? = null
    private var lock: FileLock? = null

    // Returns false only when another instance holds the lock; any other failure lets this one run.
    @Synchronized
    fun claim(): Boolean {
        // A repeat call on an object that already holds the lock succeeds without reopening the
        // file.
        if (lock != null) return true
        dataDir.mkdirs()

        val opened = runCatching {
            val path = File(dataDir, LOCK_FILE).toPath()
            FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
        }
        val chan = opened.getOrElse {
            Log.w(TAG, "instance lock not opened: ${it::class.simpleName}")
            return true
        }

        val taken = try {
            chan.tryLock()
        } catch (_: OverlappingFileLockException) {
            null
        } catch (e: Exception) {
            Log.w(TAG, "instance lock not taken: ${e::class.simpleName}")
            chan.close()
            return true
        } ?: run {
            chan.close()
            return false
        }

        channel = chan
        lock = taken
        return true
    }

    fun askTheOtherToShow(link: String? = null) {
        runCatching {
            notes.mkdirs()
            val id = UUID.randomUUID()
            // Written under a hidden name first, then renamed so the watcher only sees complete notes.
            val draft = File(notes, ".$id")
            draft.writeText(link ?: SHOW)
            // A failed rename becomes an exception so it is logged through the same onFailure
            // path.
            if (!draft.renameTo(File(notes, "$SHOW_PREFIX$id"))) {
                throw IllegalStateException("note not put in place")
            }
        }.onFailure { Log.w(TAG, "could not ask the running app to show: ${it::class.simpleName}") }
    }

    fun listen(onLink: (String) -> Unit = {}, onShow: () -> Unit) {
        notes.mkdirs()
        // The watch service reports only files created after registration, so notes already
        // present are taken first.
        take(onShow, onLink)

        val watcher = runCatching {
            FileSystems.getDefault().newWatchService()
        }.getOrNull() ?: return
        runCatching {
            notes.toPath().register(watcher, StandardWatchEventKinds.ENTRY_CREATE)
        }.onFailure { return }

        Thread({ watch(watcher, onShow, onLink) }, "bradania-single-instance")
            .apply { isDaemon = true }
            .start()
    }

    private fun watch(watcher: WatchService, onShow: () -> Unit, onLink: (String) -> Unit) {
        while (true) {
            val key = runCatching { watcher.take() }.getOrNull() ?: return
            // Events are drained but not inspected; take rescans the whole folder, so notes
            // created together are handled in one pass.
            key.pollEvents()
            take(onShow, onLink)
            // The thread ends when the key stops being valid or take fails, for example on
            // interrupt.
            if (!key.reset()) return
        }
    }

    private fun take(onShow: () -> Unit, onLink: (String) -> Unit) {
        // Hidden drafts start with a dot, so only renamed, complete notes match.
        val notesFound = notes.listFiles { it.name.startsWith(SHOW_PREFIX) }
            ?.sortedBy { it.name } ?: return
        if (notesFound.isEmpty()) return
        val links = notesFound.mapNotNull { note ->
            readNote(note)?.takeIf { it != SHOW && it.isNotBlank() }
        }
        // Unreadable notes are deleted too, and onShow runs once per scan however many notes were
        // found.
        notesFound.forEach(File::delete)
        runCatching(onShow)
        links.forEach { link -> runCatching { onLink(link) } }
    }

    /**
     * A note that never reads costs 19 waits of 50 ms, about 950 ms, before null.
     */
    private fun readNote(note: File): String? = repeat(READ_TRIES) { attempt ->
        runCatching { return readText(note) }.onFailure {
            if (attempt < READ_TRIES - 1) Thread.sleep(READ_WAIT_MS)
        }
    }.let { null }

    @Synchronized
    internal fun release() {
        // Each step is guarded so the fields are always cleared and a later claim can start over.
        runCatching { lock?.release() }
        runCatching { channel?.close() }
        lock = null
        channel = null
    }

    companion object {

        const val LOCK_FILE = "instance.lock"

        private const val SHOW_PREFIX = "show-"
        private const val SHOW = "show"
        private const val READ_TRIES = 20
        private const val READ_WAIT_MS = 50L
        private const val TAG = "Bradania"
    }
}
