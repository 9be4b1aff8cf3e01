package com.bradania.desktop.export

import com.bradania.desktop.workspace.OpenPaper

/**
 * The papers the backfill looks at, taken from [NotesFolderBackfill.papers]. A read failure yields an
 * empty list.
 */
internal suspend fun loadCandidates(): List<OpenPaper> =
    runCatching { NotesFolderBackfill.papers() }.getOrDefault(emptyList())
