package com.bradania.desktop.ui

import com.bradania.desktop.export.DataArchive
import com.bradania.desktop.workspace.OpenPaper

import java.io.File

/**
 * Writes an archive of the given papers into [dir] and reports the result.
 */
internal suspend fun exportArchive(
    dir: File,
    papers: suspend () -> List<OpenPaper>,
): Notice =
    exportNotice(DataArchive.exportAll(dir, papers()))
