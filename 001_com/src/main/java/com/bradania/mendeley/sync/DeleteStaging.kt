package com.bradania.mendeley.sync

import java.io.File

// Discard the staging folder and everything in it.
private suspend fun deleteStaging(staging: File): Boolean = staging.deleteRecursively()
