package com.bradania.desktop.library

/** A group's library version. */
internal suspend fun fetchLibraryVersion(library: DesktopLibrary, groupId: String): Int =
    library.client.libraryVersion(groupId)
