package com.bradania.zotero.sync

/**
 * Which waiting line a failure shows.
 */
internal object SyncWaitingLine {
    enum class Line { IDLE, OFFLINE, UNREACHABLE }

    /**
     * No line when nothing is owed; otherwise the line names whether the device is
     * offline or the server unreachable.
     */
    fun of(kind: SyncFailureKind, pendingAnnotations: Boolean, inkOwed: Boolean): Line = when {
        // With no annotations pending and no ink owed, the line stays idle whatever the failure
        // kind.
        !pendingAnnotations && !inkOwed -> Line.IDLE

        kind == SyncFailureKind.OFFLINE -> Line.OFFLINE

        else -> Line.UNREACHABLE
    }
}
