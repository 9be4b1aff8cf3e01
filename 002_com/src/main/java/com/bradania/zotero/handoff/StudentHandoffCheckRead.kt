package com.bradania.zotero.handoff

import java.io.File

/**
 * Reads the bundle's plan and its import record; null when the plan cannot be read.
 */
internal suspend fun readCheck(
    bundleId: String,
    root: File,
): Pair<StudentHandoffPlan, StudentHandoffImportRecord?>? {
    // Any exception from planning is swallowed here, so a bad plan yields null and the import
    // record is never read.
    val plan = runCatching { StudentHandoffImporter.plan(root) }.getOrNull() ?: return null
    return plan to StudentHandoffImportRecord.read(bundleId, root)
}
