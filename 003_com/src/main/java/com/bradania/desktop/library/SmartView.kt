/*
 * Twelve smart view constants, whose declaration order sets their ordinals and values() order.
 */
package com.bradania.desktop.library

/** The sidebar's smart views. */
enum class SmartView { ALL, RECENTLY_ADDED, UNREAD, IN_PROGRESS, DOWNLOADED, RECENTLY_OPENED,
    STARRED, AUTHORED, UNSORTED, DUPLICATES, TRASH, READ_NOT_CITED }
