package com.bradania.desktop.library

/** Smart shelves — filters over the library's item rows. */
enum class SmartView {
    /**
     * Each entry is one shelf filter over the library's item rows.
     */
    ALL,
    RECENTLY_ADDED,
    UNREAD,
    IN_PROGRESS,
    DOWNLOADED,
    RECENTLY_OPENED,
    STARRED,
    UNSORTED,
    DUPLICATES,
    TRASH,
}
