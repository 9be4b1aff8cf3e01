/*
 * Orders boxes by descending midY by swapping a and b in compareValues.
 */
package com.bradania.mendeley.reading

class RuleFrameMidYDescendingComparator : Comparator<Box> { override fun compare(a: Box, b: Box): Int = compareValues(b.midY, a.midY) }
