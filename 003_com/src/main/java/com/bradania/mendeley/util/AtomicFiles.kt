package com.bradania.mendeley.util

import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * File replacement that prefers an atomic move but falls back to a plain replace where
 * atomic moves are not supported. On the fallback path a crash mid-move can leave a
 * partial target.
 */
object AtomicFiles {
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
