package com.bradania.zotero.util

import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.DirectoryNotEmptyException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.locks.ReentrantLock

object AtomicFiles {
    /** Suffix of the temporary sibling a write goes through before it is moved into place. */
    const val TEMP_SUFFIX = ".tmp"

    /** Suffix of the copy a write keeps of the outgoing version when asked to. */
    const val PREVIOUS = ".previous"

    /** Infix of the name [setAside] writes an unreadable file's bytes under. */
    const val CORRUPT_INFIX = ".corrupt-"
    private const val STEM_CHARS = 64

    private const val FIRST_RETRY_MS = 5L

    private const val MAX_RETRY_MS = 250L
    private const val RETRY_BUDGET_MS = 1_500L
    /**
     * Per-path lock entries are dropped once no caller holds or waits on them, so the map only
     * holds paths in use.
     */
    private val turns = ConcurrentHashMap<String, Turn>()

    private class Turn {
        val lock = ReentrantLock()
        var holders = 0
    }

    fun previousOf(target: File): File =
        File(target.absoluteFile.parentFile, "${target.name}$PREVIOUS")

    /** Sibling of [target] named with the current time in seconds. */
    fun corruptAsideOf(target: File): File =
        File(target.absoluteFile.parentFile, "${target.name}$CORRUPT_INFIX${System.currentTimeMillis() / 1000}")

    /**
     * Move [target]'s [raw] bytes aside for recovery and clear the live path. Returns whether the
     * target was deleted; any failure yields false.
     */
    fun setAside(target: File, raw: ByteArray): Boolean = runCatching {
        // If this write fails, the delete is skipped and the target stays in place.
        corruptAsideOf(target).writeBytes(raw)
        target.delete()
    }.getOrDefault(false)

    fun write(target: File, bytes: ByteArray, keepPrevious: Boolean = false): Boolean {
        val temp = tempFor(target)
        try {
            temp.writeBytes(bytes)
        } catch (thrown: Throwable) {
            // No partial sibling survives a failed write.
            temp.delete()
            throw thrown
        }
        return commit(temp, target, keepPrevious)
    }

    fun writeText(target: File, text: String, keepPrevious: Boolean = false): Boolean =
        write(target, text.toByteArray(), keepPrevious)

    fun writeFile(target: File, keepPrevious: Boolean = false, produce: (File) -> Unit): Boolean {
        val temp = tempFor(target)
        try {
            produce(temp)
        } catch (thrown: Throwable) {
            temp.delete()
            throw thrown
        }
        return commit(temp, target, keepPrevious)
    }

    fun tempFor(target: File): File {
        val parent = target.absoluteFile.parentFile
        // Capping the stem at 64 chars keeps the temp name bounded for long targets.
        val rawStem = target.name.take(STEM_CHARS)
        // take counts UTF-16 units, so never cut between a surrogate pair's two halves.
        val stem = if (rawStem.isNotEmpty() && rawStem.last().isHighSurrogate()) {
            rawStem.dropLast(1)
        } else {
            rawStem
        }
        // A random 16-digit hex token lets concurrent writers to one target use separate temp
        // files.
        val token = ThreadLocalRandom.current().nextLong()
            .toULong().toString(16).padStart(16, '0')
        // The leading dot hides the temp file.
        return File(parent, ".$stem.$token$TEMP_SUFFIX")
    }

    fun commit(temp: File, target: File, keepPrevious: Boolean = false): Boolean =
        try {
            locked(target) {
                // The previous version is copied before the move; if that copy fails, the
                // exception skips the move and the target is unchanged.
                if (keepPrevious && target.isFile) copyToPrevious(target)
                move(temp, target)
            }
        } finally {
            // After a successful move the temp path no longer exists, so this delete only cleans
            // up after failures.
            temp.delete()
        }

    fun replace(temp: File, target: File): Boolean = locked(target) {
        move(temp, target)
    }

    fun <T> locked(target: File, block: () -> T): T {
        val key = keyOf(target)
        // The holder count is raised inside compute, so an unlock cannot remove the entry between
        // this lookup and the lock call.
        val turn = turns.compute(key) { _, held ->
            (held ?: Turn()).also { it.holders += 1 }
        }!!
        turn.lock.lock()
        try {
            return block()
        } finally {
            turn.lock.unlock()
            // The entry is removed only when the last holder leaves; a waiter's earlier increment
            // keeps it alive.
            turns.computeIfPresent(key) { _, held ->
                if (--held.holders == 0) null else held
            }
        }
    }

    /** No side effects, unlike [locked]. */
    internal fun inTurn(target: File): Boolean = turns.containsKey(keyOf(target))

    private fun keyOf(target: File): String =
        try {
            // Canonical paths let different spellings of one file share a lock; if resolution
            // fails, the absolute path is used instead.
            target.canonicalPath
        } catch (_: IOException) {
            target.absolutePath
        }

    /** The most recent failure seen by a move attempt. */
    @Volatile
    var lastMoveFailure: IOException? = null
        private set

    /**
     * A missing file, a non-empty directory, a vanished temp or a directory target are never
     * retried; other failures are retried with a doubling delay until the budget is spent.
     */
    private fun move(temp: File, target: File): Boolean {
        var waited = 0L
        var delay = FIRST_RETRY_MS
        while (true) {
            try {
                try {
                    Files.move(
                        temp.toPath(),
                        target.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE,
                    )
                } catch (unsupported: AtomicMoveNotSupportedException) {
                    // Fall back to a plain replacing move.
                    Files.move(
                        temp.toPath(),
                        target.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                }
                return true
            } catch (failure: IOException) {
                lastMoveFailure = failure
                // These failures are not retried because retrying would fail the same way.
                val hopeless = failure is NoSuchFileException ||
                    failure is DirectoryNotEmptyException ||
                    !temp.isFile ||
                    target.isDirectory
                // The budget is checked before sleeping, so the total wait can pass it by up to
                // one delay. With delays of 5, 10, 20, 40, 80 and 160 ms, then 250 ms each, it
                // stops after 1565 ms.
                if (hopeless || waited >= RETRY_BUDGET_MS) {
                    return false
                }
                try {
                    Thread.sleep(delay)
                } catch (_: InterruptedException) {
                    // Restores the interrupt flag so the caller can still see the interruption.
                    Thread.currentThread().interrupt()
                    return false
                }
                waited += delay
                delay = minOf(delay * 2, MAX_RETRY_MS)
            }
        }
    }

    /** Copies [target] to a temp sibling, then moves that into the previous-version slot. */
    private fun copyToPrevious(target: File) {
        val previous = previousOf(target)
        val temp = tempFor(previous)
        try {
            target.copyTo(temp, overwrite = true)
            if (!move(temp, previous)) {
                // A commit that can't preserve the previous version fails.
                throw IOException("${previous.name} not replaced")
            }
        } finally {
            temp.delete()
        }
    }
}
