/*
 * Orders boxes by descending midY, since compareValues reads b's midY first.
 */
package com.bradania.mendeley.reading

class PageGraphicsMidYDescendingComparator : Comparator<Box> { override fun compare(a: Box, b: Box): Int = compareValues(b.midY, a.midY) }
