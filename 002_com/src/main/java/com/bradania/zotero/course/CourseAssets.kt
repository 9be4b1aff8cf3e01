package com.bradania.zotero.course

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/** Access to the course catalog's files (the paper PDF and its `meta.json`),
 *  addressed by lesson id and file name. */
fun interface CourseAssets {
    /** null = the file is not available. */
    fun open(id: String, name: String): InputStream?

    /** Byte length when cheap to learn, null when not. */
    fun size(id: String, name: String): Long? = null

    companion object {
        const val PDF = "paper.pdf"
        const val META = "meta.json"

        /** Files stored on disk as `root/<id>/<name>`. */
        fun ofDirectory(root: File): CourseAssets = object : CourseAssets {
            // Only a regular file counts; a missing path or a directory gives null instead of
            // throwing.
            override fun open(id: String, name: String): InputStream? =
                File(File(root, id), name).takeIf { it.isFile }?.let { FileInputStream(it) }

            // This is cheap here because the length comes from file metadata without opening the
            // file.
            override fun size(id: String, name: String): Long? =
                File(File(root, id), name).takeIf { it.isFile }?.length()
        }

        /**
         * Every open returns null, and size keeps the default null.
         */
        val none = CourseAssets { _, _ -> null }
    }
}
