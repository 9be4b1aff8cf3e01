package com.bradania.mendeley.ui

/** User-facing light/dark preference. */
enum class Appearance {
    /** Follow the OS/device appearance. */
    SYSTEM,
    /**
     * LIGHT and DARK apply regardless of the OS setting.
     */
    LIGHT,
    DARK,
}
