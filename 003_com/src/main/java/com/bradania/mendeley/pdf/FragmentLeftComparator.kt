package com.bradania.mendeley.pdf

/** Orders fragments left to right. */
class FragmentLeftComparator : Comparator<TableGridBuilder.Fragment> {
  /**
   * Ties keep their order only under a stable sort.
   */
  override fun compare(a: TableGridBuilder.Fragment, b: TableGridBuilder.Fragment): Int = a.left.compareTo(b.left)
}
