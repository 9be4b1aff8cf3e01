package com.bradania.mendeley.library

/** A collection as the panel lists it, already flattened so the tree is one column. */
data class CollectionRow(
    val id: String,
    val name: String,
    /** Nesting level in the tree. */
    val depth: Int,
)
