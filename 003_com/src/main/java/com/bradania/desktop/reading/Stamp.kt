package com.bradania.desktop.reading

import java.io.File

/** The (lastModified, length) stamp of [file], or null if it isn't a regular file. */
internal suspend fun stamp(file: File): Pair<Long, Long>? =
    if (file.isFile) file.lastModified() to file.length() else null
