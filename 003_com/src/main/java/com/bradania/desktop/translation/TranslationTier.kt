package com.bradania.desktop.translation

/**
 * What this machine can do with translation, decided by timing a translation on it.
 */
enum class TranslationTier {
    /** Not timed yet. */
    UNMEASURED,

    /** Fast enough for full translation. */
    FULL,

    /** Fast enough only for what is on screen. */
    ON_SCREEN,

    /** Will not do it: too slow, too wrong to trust, or no machine to run on. */
    UNSUPPORTED,
}
