/*
 * Orders accounts most recently used first, by descending lastUsedAt.
 */
package com.bradania.mendeley.mendeley

internal class AccountStoreReloadComparator : Comparator<MendeleyAccount> {
    override fun compare(a: MendeleyAccount, b: MendeleyAccount): Int =
        compareValues(b.lastUsedAt, a.lastUsedAt)
}
