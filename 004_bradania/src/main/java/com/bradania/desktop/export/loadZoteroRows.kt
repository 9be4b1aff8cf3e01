package com.bradania.desktop.export

import com.bradania.zotero.zotero.ZoteroAnnotationRow

/** The Zotero annotation rows of [library]. */
suspend fun loadZoteroRows(library: NotesFolderBackfill.Library): List<ZoteroAnnotationRow> = library.zoteroRows()
