/*
 * Orders files by last-modified time, oldest first; missing files report 0, sorting first.
 */
package com.bradania.mendeley.reading

import java.io.File

private class ReadingAstCacheLastModifiedComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.lastModified(), b.lastModified())
}
