package com.bradania.zotero.linked

/**
 * Lists the entries of a directory below the attachment root.
 */
interface DirectoryLister {
    /** Immediate children of [relativeDir] (root-relative path); null when it cannot be listed. */
    fun list(relativeDir: String): List<Child>?

    class Child(
        val name: String,
        val isDirectory: Boolean,
    ) {
        // The name is left out of the text form, so logging a child never prints a file or
        // directory name.
        override fun toString(): String = "Child(${if (isDirectory) "directory" else "file"})"
    }
}
