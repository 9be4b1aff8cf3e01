package com.bradania.desktop.ui

import com.bradania.desktop.export.DataArchive

/**
 * Writes a confirmed import.
 */
internal suspend fun applyStagedNotice(staged: DataArchive.ImportStage.Staged): Notice =
    applyStaged(staged)
