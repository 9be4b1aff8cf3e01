package com.bradania.mendeley.export

import org.json.JSONObject

/** Ascending `readingOrder`; an object without one falls back to its hash code. */
class ReadingOrderComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        // readingOrder 2 sorts before 5; an object without one sorts by its hash code.
        val ao = a.optInt("readingOrder", a.hashCode())
        val bo = b.optInt("readingOrder", b.hashCode())
        return ao.compareTo(bo)
    }
}
