/*
 * Serves one profile's ink page index to HandwritingIndexer as its PageStore. The public
 * constructor picks the index by profile id, defaulting to the active account or to anonymous.
 * Every call after that goes to the InkPageIndex chosen then.
 */
package com.bradania.zotero.search

import android.content.Context
import com.bradania.desktop.crosspaper.InkPageIndex
import com.bradania.zotero.handwriting.HandwritingIndexer
import com.bradania.zotero.zotero.AccountStore

/**
 * Library full-text index. Delegates to [InkPageIndex].
 */
class LibraryTextIndex private constructor(
    private val ink: InkPageIndex,
) : HandwritingIndexer.PageStore {

    /** Account-scoped index file. */
    constructor(
        context: Context,
        profileId: String = AccountStore.activeIdOrAnonymous,
    ) : this(InkPageIndex(context, profileId))

    /**
     * Removes all ink pages from the index.
     */
    fun removeAllInk() = ink.removeAll()

    // --- The HandwritingIndexer.PageStore surface. ---------------------------------

    override fun inkPageStamps(path: String) = ink.inkPageStamps(path)
    /**
     * Each PageStore call forwards unchanged to the ink index held by this instance, scoped to the
     * profile chosen at construction.
     */
    override fun storeInkPage(row: HandwritingIndexer.PageRow) = ink.storeInkPage(row)
    /**
     * Removes only the listed page keys under one path, unlike removeAllInk, which clears every
     * ink page.
     */
    override fun removeInkPages(path: String, keys: Collection<HandwritingIndexer.PageKey>) =
        ink.removeInkPages(path, keys)
    /**
     * Ink entries for files outside [notIn] are dropped; the set lists the files to keep.
     */
    override fun removeInkFiles(notIn: Set<String>) = ink.removeInkFiles(notIn)
}
