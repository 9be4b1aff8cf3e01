package com.bradania.zotero.library

// Flattened collection shape; depth is the collection's nesting level.
data class CollectionRow(val id: String, val name: String, val depth: Int)
