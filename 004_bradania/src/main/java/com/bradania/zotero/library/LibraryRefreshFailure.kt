package com.bradania.zotero.library

import com.bradania.zotero.sync.SyncFailureKind

/**
 * Picks the line shown when a library refresh can't complete.
 *
 * Failures that clear on their own get the unreachable wording, anything else the failed
 * wording; each comes in a variant for when a list is already there and one for when it is not.
 */
object LibraryRefreshFailure {

    enum class Line {
        UNREACHABLE_CACHED,
        UNREACHABLE_EMPTY,
        FAILED_CACHED,
        FAILED_EMPTY,
    }

    fun line(kind: SyncFailureKind, hasList: Boolean): Line = when {
        // Only the failure kind decides between unreachable and failed wording; hasList only picks
        // the cached or empty variant.
        kind.clearsOnItsOwn -> when {
            hasList -> Line.UNREACHABLE_CACHED
            else -> Line.UNREACHABLE_EMPTY
        }
        else -> when {
            hasList -> Line.FAILED_CACHED
            else -> Line.FAILED_EMPTY
        }
    }
}
