package com.bradania.mendeley.ui

/** What opening a shelf CARD does in split mode. */
enum class ShelfCardActivation {
    /**
     * Open the paper in the active pane AND bring the companion in. The one-tap
     * way to look two papers up at once.
     */
    BOTH_PANES,

    /** Open it in the active pane only; the companion is reached deliberately. */
    ACTIVE_PANE,
}
