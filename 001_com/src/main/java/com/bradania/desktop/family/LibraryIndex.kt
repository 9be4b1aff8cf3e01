package com.bradania.desktop.family

import com.bradania.mendeley.family.check.CheckTextLibraryIndex

/** The signed-in library's text index, as loaded by [DesktopCheckFamily.library]. */
internal suspend fun libraryIndex(): CheckTextLibraryIndex = DesktopCheckFamily.library()
