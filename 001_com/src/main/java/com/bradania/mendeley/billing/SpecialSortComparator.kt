package com.bradania.mendeley.billing

import com.bradania.mendeley.mendeley.AccountStore

/**
 * Orders account ids so that the active account comes first.
 */
internal class SpecialSortComparator : java.util.Comparator<String> {
  /**
   * compareValues orders false before true, so arguments are swapped to put the active id first;
   * all other ids compare equal.
   */
  override fun compare(a: String, b: String): Int =
    compareValues(b == AccountStore.activeId, a == AccountStore.activeId)
}
