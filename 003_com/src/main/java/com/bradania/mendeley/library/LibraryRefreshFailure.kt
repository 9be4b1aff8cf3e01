package com.bradania.mendeley.library

import com.bradania.mendeley.sync.SyncFailureKind

/**
 * Picks the status line for a failed catalog refresh, based on whether the failure clears
 * on its own and whether a list is already shown.
 */
object LibraryRefreshFailure {

    fun line(kind: SyncFailureKind, hasList: Boolean): Line =
        if (kind.clearsOnItsOwn) {
            // Failures that clear on their own map to UNREACHABLE lines, and all others to FAILED,
            // with CACHED chosen whenever a list is already shown.
            if (hasList) Line.UNREACHABLE_CACHED else Line.UNREACHABLE_EMPTY
        } else if (hasList) Line.FAILED_CACHED else Line.FAILED_EMPTY

    enum class Line { UNREACHABLE_CACHED, UNREACHABLE_EMPTY, FAILED_CACHED, FAILED_EMPTY }
}
