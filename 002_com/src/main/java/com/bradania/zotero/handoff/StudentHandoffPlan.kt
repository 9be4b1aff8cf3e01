package com.bradania.zotero.handoff

import java.io.File

/**
 * A handoff folder read from [root]: its manifest, the papers found in it, and how many
 * entries were [missing].
 */
class StudentHandoffPlan(
    val root: File,
    val manifest: StudentHandoffManifest,
    val papers: List<Paper>,
    val missing: Int,
) {
    /** Papers whose file id is not in [taken]. */
    fun untaken(taken: Set<String>): List<Paper> = papers.filter { it.fileId !in taken }

    /**
     * fileId doubles as the folder name, so untaken compares papers by folder rather than by title
     * or sha1.
     */
    data class Paper(
        /** Folder name under `papers/`. */
        val fileId: String,
        val title: String,
        val pdf: File,
        val sha1: String,
        val annotations: File?,
        val guide: File?,
        val annotationCount: Int,
        val inkPages: Int,
    )
}
