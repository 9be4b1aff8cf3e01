package com.bradania.desktop.reader

/** Content type of the item at an index, resolved against the item list. */
class ItemContentTypeAt(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * The index must lie within items; an index outside it throws rather than returning null.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
