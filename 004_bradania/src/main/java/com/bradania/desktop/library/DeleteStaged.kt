package com.bradania.desktop.library

import java.io.File

/**
 * Remove the staged PDF; returns whether the file was deleted.
 */
internal suspend fun deleteStaged(staged: File): Boolean = staged.delete()
