package com.bradania.desktop.diagnostics

import com.bradania.mendeley.sync.SyncCatalog

import kotlin.comparisons.compareValues

/** Orders sync catalog entries by file id. */
class SyncCatalogFileIdComparator<T> : java.util.Comparator<SyncCatalog.Entry> {
    /**
     * Both entries must be non-null; a null a or b throws NullPointerException rather than sorting
     * first or last.
     */
    override fun compare(a: SyncCatalog.Entry?, b: SyncCatalog.Entry?): Int =
        compareValues(a!!.fileId, b!!.fileId)
}
