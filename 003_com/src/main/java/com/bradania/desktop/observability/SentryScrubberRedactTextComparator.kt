/*
 * Orders strings longest first; strings of equal length compare as equal.
 */
package com.bradania.desktop.observability

class SentryScrubberRedactTextComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int = compareValues(b.length, a.length)
}
