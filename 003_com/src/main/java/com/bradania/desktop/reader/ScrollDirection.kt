package com.bradania.desktop.reader

/** How the reader moves between pages: one fitted page, or a continuous scroll. */
enum class ScrollDirection {
    PAGED, VERTICAL, HORIZONTAL;

    companion object {
        /** Unknown or missing names fall back to [VERTICAL]. */
        fun decode(name: String?): ScrollDirection =
            entries.firstOrNull { it.name == name } ?: VERTICAL
    }
}
