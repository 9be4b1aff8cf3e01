/*
 * Carries producer and creator strings, page width and height, and stamp lines, which default to
 * null, zero and empty.
 */
package com.bradania.zotero.reading

data class ProfileFacts(
    val producer: String? = null,
    val creator: String? = null,
    val pageWidth: Float = 0f,
    val pageHeight: Float = 0f,
    val stampLines: List<String> = emptyList(),
)
