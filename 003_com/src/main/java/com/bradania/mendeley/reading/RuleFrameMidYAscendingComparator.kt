/*
 * Orders boxes by ascending midY; boxes with equal midY compare as zero.
 */
package com.bradania.mendeley.reading

class RuleFrameMidYAscendingComparator : Comparator<Box> { override fun compare(a: Box, b: Box): Int = compareValues(a.midY, b.midY) }
