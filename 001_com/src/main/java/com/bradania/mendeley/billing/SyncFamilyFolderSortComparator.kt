package com.bradania.mendeley.billing

import com.bradania.mendeley.mendeley.AccountStore

/**
 * Orders account ids for the family folder sync so that the active account
 * comes first.
 */
internal class SyncFamilyFolderSortComparator : java.util.Comparator<String> {
  /**
   * With b and a swapped, true sorts first, so the active id leads; the rest keep their relative
   * order.
   */
  override fun compare(a: String, b: String): Int =
    compareValues(b == AccountStore.activeId, a == AccountStore.activeId)
}
