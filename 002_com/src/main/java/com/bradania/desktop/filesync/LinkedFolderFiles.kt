/*
 * Gives read-only access to files in a linked folder on the local disk. A relative path is
 * resolved by folding its '/'-separated names onto the base directory. The folder-relative entry
 * points and the whole-file entry points then share the same stat and open helpers, and these
 * treat only regular files as present.
 */
package com.bradania.desktop.filesync

import com.bradania.zotero.filesync.LinkedFileStat
import com.bradania.zotero.filesync.LinkedFolderAccess
import com.bradania.zotero.linked.DirectoryLister

import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.nio.file.Path

/**
 * Linked folders on desktop: the base is an absolute directory and paths under it are
 * `/`-separated; a whole-file ref is the file's absolute path. Read only.
 */
class LinkedFolderFiles : LinkedFolderAccess {

    override fun lister(base: String): DirectoryLister = object : DirectoryLister {
        // listFiles returns null for a missing path or a non-directory, so the listing is null in
        // that case rather than empty.
        override fun list(relativeDir: String): List<DirectoryLister.Child>? =
            resolve(base, relativeDir).listFiles()?.map { DirectoryLister.Child(it.name, it.isDirectory) }
    }

    override fun stat(base: String, path: String): LinkedFileStat? = statOf(resolve(base, path))

    override fun open(base: String, path: String): InputStream = openOf(resolve(base, path))

    override fun statFile(ref: String): LinkedFileStat? = statOf(File(ref))

    override fun openFile(ref: String): InputStream = openOf(File(ref))

    private fun statOf(file: File): LinkedFileStat? =
        if (file.isFile) LinkedFileStat(file.length(), file.lastModified()) else null

    private fun openOf(file: File): InputStream {
        // Directories and missing paths both fail here, in the same cases where statOf returns
        // null.
        if (!file.isFile) throw FileNotFoundException("linked file not found")
        return file.inputStream()
    }

    /**
     * resolve drops empty segments, so leading, trailing or doubled slashes resolve like a clean
     * path; for example "/a//b/" under the base gives base/a/b. pathUnder makes both paths
     * absolute and normalizes them before relativizing, so "." and ".." segments do not skew the
     * result.
     */
    companion object {
        /** [path] (`/`-separated, relative) under the directory [base]. */
        fun resolve(base: String, path: String): File =
            path.split('/').filter { it.isNotEmpty() }.fold(File(base)) { dir, name -> File(dir, name) }

        /** [picked] as a `/`-separated path relative to the linked folder [root]. */
        fun pathUnder(root: String, picked: Path): String =
            Path.of(root).toAbsolutePath().normalize()
                .relativize(picked.toAbsolutePath().normalize())
                .joinToString("/") { it.toString() }
    }
}
