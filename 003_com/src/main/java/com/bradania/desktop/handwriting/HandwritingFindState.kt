package com.bradania.desktop.handwriting

/** What the Find bar shows for handwriting, derived only from facts the shared code already has. */
sealed interface HandwritingFindState {
    /** Not shown: off this OS, disabled, no ink to search, or no recogniser on the platform. */
    data object Hidden : HandwritingFindState
    /** Shown, but the reader may not read handwriting yet. */
    data object Locked : HandwritingFindState
    /** The reader asked, and it cannot be done. Says why. */
    data class Unavailable(val notice: HandwritingNotice) : HandwritingFindState
    /**
     * The Find works. [notice] is additional: a `MissingLanguages` explains why some
     * of the ink will not be reached, while the Find still happens.
     */
    data class Ready(val notice: HandwritingNotice? = null) : HandwritingFindState
    companion object {
        /**
         * A null status or choice is passed on to HandwritingNotice.of, which decides the notice.
         */
        fun of(
            onThisOs: Boolean,
            enabled: Boolean,
            hasInk: Boolean,
            mayRead: Boolean,
            status: EngineStatus?,
            choice: RecognizerChoice?,
        ): HandwritingFindState {
            // Hidden unless everything is in place and the platform has a recogniser.
            if (!onThisOs || !enabled || !hasInk || status == EngineStatus.NotWindows) return Hidden
            // Permission is checked only after visibility, so a hidden Find is never Locked.
            if (!mayRead) return Locked
            val notice = HandwritingNotice.of(status, choice)
            // Only a missing-languages notice keeps the Find usable; every other notice blocks it.
            return when (notice) {
                null -> Ready()
                // A missing language does not make the Find unavailable: it still works.
                is HandwritingNotice.MissingLanguages -> Ready(notice)
                else -> Unavailable(notice)
            }
        }
    }
}
