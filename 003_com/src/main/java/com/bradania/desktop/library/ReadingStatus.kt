package com.bradania.desktop.library

/** Reading status of a paper. */
enum class ReadingStatus { UNREAD, IN_PROGRESS, READ }
