/*
 * Turns a JSON array of Zotero items into ZoteroFormattedItem values; parse walks the array by
 * index and hands each object element to of, which keeps an item only when it has a non-empty key.
 */
package com.bradania.zotero.cite.styles

import org.json.JSONArray
import org.json.JSONObject

class ZoteroFormattedItem(
    val key: String,
    val version: Int,
    val bib: String?,
    val citation: String?,
    val data: JSONObject,
    val parsedDate: String?,
) {
    companion object {
        fun parse(json: String): List<ZoteroFormattedItem> {
            val array = JSONArray(json)
            return (0 until array.length()).mapNotNull {
                // Elements that are not JSON objects, and objects that of rejects, are dropped, so
                // the result can be shorter than the array.
                array.optJSONObject(it)?.let(::of)
            }
        }

        /** Returns null when the object has no non-empty key. */
        fun of(obj: JSONObject): ZoteroFormattedItem? {
            val key = CiteItemZotero.string(obj.opt("key"))?.takeIf { it.isNotEmpty() } ?: return null
            val meta = obj.optJSONObject("meta")
            // A numeric version such as 12.0 becomes 12; a text value such as "7" is parsed, and
            // anything unparseable gives 0.
            val version = when (val value = obj.opt("version")) {
                is Number -> value.toInt()
                else -> CiteItemZotero.string(value)?.toIntOrNull() ?: 0
            }
            // bib and citation are kept only when they are JSON strings, and a missing data object
            // becomes an empty one.
            return ZoteroFormattedItem(
                key = key,
                version = version,
                bib = obj.opt("bib") as? String,
                citation = obj.opt("citation") as? String,
                data = obj.optJSONObject("data") ?: JSONObject(),
                parsedDate = CiteItemZotero.string(meta?.opt("parsedDate")),
            )
        }
    }
}
