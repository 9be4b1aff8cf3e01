package com.bradania.mendeley.reader

/**
 * The in-process memory for a request to open a paper in reading mode.
 * [take] gives it out exactly once — for the matching paper only — so a stale
 * request can never capture a later, unrelated open.
 */
object ReadingModeOpenRequest {
    /**
     * Only one paper is remembered, so a second ask replaces the first.
     */
    @Volatile private var asked: String? = null

    /** Files a request for this paper. */
    fun ask(paper: String) {
        asked = paper
    }

    /** Whether a request was filed for this paper, consuming it either way. */
    @Synchronized
    fun take(paper: String?): Boolean {
        // A null paper never matches, but it still clears the stored request below.
        val wasAsked = paper != null && asked == paper
        // Cleared whether or not it matched, so a request answers at most one take.
        asked = null
        return wasAsked
    }

    /**
     * Reading mode opens when it was requested or remembered, and the feature
     * is unlocked or the surface is free.
     */
    fun opensReadingMode(
        requested: Boolean,
        remembered: Boolean,
        unlocked: Boolean,
        freeSurface: Boolean,
    ): Boolean = (requested || remembered) && (unlocked || freeSurface)
}
