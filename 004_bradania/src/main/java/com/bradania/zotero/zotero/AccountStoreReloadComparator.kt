package com.bradania.zotero.zotero

/**
 * The order an [AccountStore] reload rebuilds the account list in: most recently used first.
 */
class AccountStoreReloadComparator : Comparator<ZoteroAccount> {
    /**
     * Arguments are swapped so larger lastUsedAt sorts first; ties keep their relative order only
     * under a stable sort.
     */
    override fun compare(a: ZoteroAccount, b: ZoteroAccount): Int = b.lastUsedAt.compareTo(a.lastUsedAt)
}
