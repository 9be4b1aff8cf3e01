package com.bradania.mendeley.reader

/** Which pane in split view. */
enum class ReaderPane { LEFT, RIGHT }
