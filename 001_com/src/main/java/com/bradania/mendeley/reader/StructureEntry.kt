package com.bradania.mendeley.reader

/** One entry from a structure lookup. */
data class StructureEntry(
    val id: String,
    val title: String?,
    val method: String?,
)
