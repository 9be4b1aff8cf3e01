package com.bradania.zotero.filesync

import com.bradania.zotero.linked.DirectoryLister
import java.io.InputStream

/**
 * Read side of a Linked Folder. The linked folder is only ever *read*; nothing is written into it.
 * Paths are relative to the linked folder [base]; whole-file access goes through an opaque
 * [LinkedFileStat] ref.
 */
interface LinkedFolderAccess {

    /** A path-based lister over the linked folder [base]. */
    fun lister(base: String): DirectoryLister

    /** Read-only metadata for the file at [path] under [base], or null if nothing is there. */
    fun stat(base: String, path: String): LinkedFileStat?

    /** Open the file at [path] under [base] for reading. The returned stream must be closed by the caller. */
    fun open(base: String, path: String): InputStream

    /** Re-read the folder's current contents so subsequent access reflects changes. No-op by default. */
    fun refresh(base: String) {}

    /** Read-only metadata for the file a [ref] points at, or null if it doesn't resolve. */
    fun statFile(ref: String): LinkedFileStat?

    /** Open the file a [ref] points at for reading. The returned stream must be closed by the caller. */
    fun openFile(ref: String): InputStream

    /** Release any resources backing a [ref] that is no longer linked. No-op by default. */
    fun releaseFile(ref: String) {}
}
