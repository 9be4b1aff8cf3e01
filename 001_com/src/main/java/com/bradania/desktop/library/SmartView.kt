/*
 * Twelve fixed view constants, with no data or behaviour of their own.
 */
package com.bradania.desktop.library

enum class SmartView { ALL, RECENTLY_ADDED, UNREAD, IN_PROGRESS, DOWNLOADED, RECENTLY_OPENED, STARRED,
    AUTHORED, UNSORTED, DUPLICATES, TRASH, READ_NOT_CITED }
