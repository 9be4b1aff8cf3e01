package com.bradania.zotero.course

/**
 * The read-boundary rule:
 *
 * ```
 * page p included ⟺ readUpToPage == null || readUpToPage <= 0 || p < readUpToPage
 * ```
 *
 * readUpToPage is an exclusive upper bound; the first excluded page is readUpToPage itself.
 */
object CourseReading {
    /**
     * Whether `page` is within the read band for the given `readUpToPage`
     * (null or not positive = the whole paper).
     */
    fun includes(
        page: Int,
        readUpToPage: Int?,
    ): Boolean =
        when {
            // A null bound means the entry set no boundary, so every page is read.
            readUpToPage == null -> true
            // Zero or negative bounds also mean the whole paper, matching how parse discards them.
            readUpToPage <= 0 -> true
            else -> page < readUpToPage
        }
}
