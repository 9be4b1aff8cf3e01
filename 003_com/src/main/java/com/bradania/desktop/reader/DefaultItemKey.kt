package com.bradania.desktop.reader

/** Resolves no value for any item. */
object DefaultItemKey : (Any?) -> Any? {
  /**
   * Returning null for every item leaves each item without a key of its own.
   */
  override fun invoke(item: Any?): Any? = null
}
