package com.bradania.desktop.export

import com.bradania.desktop.workspace.OpenPaper

/** The annotated papers of [library]. */
suspend fun loadAnnotatedPapers(library: NotesFolderBackfill.Library): List<OpenPaper> = library.annotatedPapers()
