package com.bradania.mendeley.library

/**
 * Counts of papers, on-device papers, folders and trashed papers in the local library.
 */
data class LibraryLocalCounts(
    val papers: Int = 0,
    val onDevice: Int = 0,
    val folders: Int = 0,
    val trashedPapers: Int = 0,
)
