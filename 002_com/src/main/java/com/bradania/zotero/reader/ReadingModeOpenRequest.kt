package com.bradania.zotero.reader

/**
 * A one-shot request to open a paper straight into reading mode. It applies to exactly one open.
 */
object ReadingModeOpenRequest {
    /**
     * Written without the lock by ask, so take sees the latest value from any thread.
     */
    @Volatile
    private var asked: String? = null

    fun ask(paper: String) {
        asked = paper
    }

    /** True once if this open was asked for; either way the request is spent. */
    @Synchronized
    fun take(paper: String?): Boolean {
        // A null paper never matches, and the stored request is cleared even on a mismatch, so a
        // request for another paper is spent.
        val wasAsked = paper != null && asked == paper
        asked = null
        return wasAsked
    }

    /**
     * Whether reading mode should launch: it has to be requested or remembered, and either
     * unlocked or available on a free surface.
     */
    fun opensReadingMode(
        requested: Boolean,
        remembered: Boolean,
        unlocked: Boolean,
        freeSurface: Boolean,
    ) = (requested || remembered) && (unlocked || freeSurface)
}
