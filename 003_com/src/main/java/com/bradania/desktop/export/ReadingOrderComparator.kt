package com.bradania.desktop.export

import org.json.JSONObject

/** Orders JSON blocks by their `readingOrder`, falling back to the object's hash code when absent. */
internal class ReadingOrderComparator : Comparator<JSONObject> {
    /**
     * When readingOrder is missing, the hash code takes its place, so those blocks fall in an
     * order that doesn't follow the page.
     */
    override fun compare(a: JSONObject, b: JSONObject): Int =
        compareValues(
            a.optInt("readingOrder", a.hashCode()),
            b.optInt("readingOrder", b.hashCode()),
        )
}
