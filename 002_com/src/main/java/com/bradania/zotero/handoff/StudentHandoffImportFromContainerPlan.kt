package com.bradania.zotero.handoff

import java.io.File

/** Loads the container's plan; null when it cannot be read. */
internal suspend fun planFromContainer(root: File): StudentHandoffPlan? =
    runCatching { StudentHandoffImporter.plan(root) }.getOrNull()
