package com.bradania.desktop.handoff

import com.bradania.zotero.handoff.StudentHandoffBuilder
import java.io.File

/**
 * Exports the papers as one handoff file at [target]. Builds in a cache work folder, copies
 * the result over the target, then deletes the build folder.
 *
 * @return how many papers were exported, or null when nothing was exported.
 */
internal suspend fun exportHandoffFile(target: File): Int? {
    val context = StudentHandoffDesktop.context
    // Reuses one fixed folder; mkdirs is a no-op when it already exists.
    val work = File(context.cacheDir, "handoff-export").apply { mkdirs() }
    val exported = StudentHandoffBuilder.exportFile(
        StudentHandoffDesktop.papers(context),
        StudentHandoffBuilder.source,
        StudentHandoffBuilder.corePayload,
        work,
    ) ?: return null
    return try {
        // The parent may not exist yet; a bare relative name has no parent without absoluteFile.
        target.absoluteFile.parentFile?.mkdirs()
        exported.file.copyTo(target, overwrite = true)
        exported.papers
    } finally {
        // Runs even when the copy throws, so the build folder never lingers.
        exported.file.parentFile?.deleteRecursively()
    }
}
