package com.bradania.zotero.ink

import com.bradania.zotero.zotero.ZoteroClient

/** Orders items by ascending Zotero item version. */
class ZoteroInkTransportItemVersionComparator : Comparator<ZoteroClient.ItemResponse> {
    /**
     * Oldest version first, so the last element is the newest; equal versions compare as zero.
     */
    override fun compare(a: ZoteroClient.ItemResponse, b: ZoteroClient.ItemResponse): Int =
        a.version.compareTo(b.version)
}
