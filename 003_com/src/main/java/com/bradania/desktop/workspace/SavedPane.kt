package com.bradania.desktop.workspace

/** One remembered pane: which document and where the reader was left in it. */
data class SavedPane(
    val side: Workspace.Side,
    val paper: OpenPaper,
    val view: PaperView,
)
