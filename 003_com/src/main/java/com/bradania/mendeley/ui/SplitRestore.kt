package com.bradania.mendeley.ui

/** How the companion pane is treated when switching to the other pane in split mode. */
enum class SplitRestore {
    /** Bring the companion back with its routing exactly as it was left. */
    REMEMBER_COMPANION,

    /** Give the pane just switched to the front and leave the companion out of the way. */
    FOCUS_NEXT,
}
