/*
 * Wraps a LibraryTextIndex for one profile as the handwriting indexer's page store. openWritable
 * and close are empty, so callers can keep the usual open-use-close order with no effect here.
 */
package com.bradania.mendeley.handwriting

import android.content.Context
import com.bradania.mendeley.search.LibraryTextIndex
import java.io.Closeable

/**
 * One profile's library database as the handwriting indexer uses it: its recognition store.
 * The index opens a connection per call, so there is nothing to open or close here.
 */
class BradaniaDatabase private constructor(context: Context, profileId: String) : Closeable {

    /** The recognized-page store of this profile. */
    val recognitionStore: HandwritingIndexer.PageStore = LibraryTextIndex(context, profileId)

    /** Nothing to open ahead: the store connects on each call. */
    fun openWritable() {}

    /** Nothing held between calls. */
    override fun close() {}

    /**
     * get builds a new instance on every call; nothing is cached per profile.
     */
    companion object {
        /** The database of [profileId]. */
        fun get(context: Context, profileId: String): BradaniaDatabase = BradaniaDatabase(context, profileId)
    }
}
