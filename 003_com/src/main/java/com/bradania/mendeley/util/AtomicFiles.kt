package com.bradania.mendeley.util

import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.ThreadLocalRandom

/**
 * File replacement that prefers an atomic move but falls back to a plain replace where
 * atomic moves are not supported. On the fallback path a crash mid-move can leave a
 * partial target.
 */
object AtomicFiles {
    /** Suffix of the temporary sibling a write goes through before it is moved into place. */
    const val TEMP_SUFFIX = ".tmp"

    /** Suffix of the copy a write keeps of the outgoing version when asked to. */
    const val PREVIOUS = ".previous"
    private const val STEM_CHARS = 64

    fun previousOf(target: File): File =
        File(target.absoluteFile.parentFile, "${target.name}$PREVIOUS")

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

    fun tempFor(target: File): File {
        val parent = target.absoluteFile.parentFile
        // Capping the stem at 64 chars keeps the temp name bounded for long targets.
        val rawStem = target.name.take(STEM_CHARS)
        // take counts UTF-16 units, so never cut between a surrogate pair's two halves.
        val stem = if (rawStem.isNotEmpty() && rawStem.last().isHighSurrogate()) rawStem.dropLast(1) else rawStem
        // A random 16-digit hex token lets concurrent writers to one target use separate temp files.
        val token = ThreadLocalRandom.current().nextLong().toULong().toString(16).padStart(16, '0')
        // The leading dot hides the temp file.
        return File(parent, ".$stem.$token$TEMP_SUFFIX")
    }

    fun commit(temp: File, target: File, keepPrevious: Boolean = false): Boolean =
        try {
            // The previous version is copied before the move; if that copy fails, the exception
            // skips the move and the target is unchanged.
            if (keepPrevious && target.isFile) copyToPrevious(target)
            replace(temp, target)
        } finally {
            // After a successful move the temp path no longer exists, so this only cleans up failures.
            temp.delete()
        }

    /** Copies [target] to a temp sibling, then moves that into the previous-version slot. */
    private fun copyToPrevious(target: File) {
        val previous = previousOf(target)
        val temp = tempFor(previous)
        try {
            target.copyTo(temp, overwrite = true)
            // A commit that can't preserve the previous version fails.
            if (!replace(temp, previous)) throw IOException("${previous.name} not replaced")
        } finally {
            temp.delete()
        }
    }

    /** Returns true when [temp] was moved onto [target], false when the move failed. */
    fun replace(temp: File, target: File): Boolean {
        return try {
            try {
                Files.move(
                    temp.toPath(),
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
            true
        } catch (_: IOException) {
            // Covers failures from both move attempts. The caller decides what to do with temp.
            false
        }
    }
}
