package com.bradania.desktop.reader

/** Key of the item at an index, resolved against the item list. */
class ItemKeyAt(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * The index must be within items; an out-of-range index throws.
   */
  override fun invoke(index: Int): Any? = key(items[index])
}
