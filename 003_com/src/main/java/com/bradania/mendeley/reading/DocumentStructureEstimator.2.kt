package com.bradania.mendeley.reading

/** The key with the largest value, ties going to the larger key; null for an empty map. */
fun <K : Comparable<K>> Map<K, Int>.keyWithLargestValue(): K? = this.maxWithOrNull(compareBy({ it.value }, { it.key }))?.key
