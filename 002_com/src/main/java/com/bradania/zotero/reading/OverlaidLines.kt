/*
 * Groups three lists of integer sets, named twins, shadows and spared, as one value.
 */
package com.bradania.zotero.reading

data class OverlaidLines(
    val twins: List<Set<Int>>,
    val shadows: List<Set<Int>>,
    val spared: List<Set<Int>>,
)
