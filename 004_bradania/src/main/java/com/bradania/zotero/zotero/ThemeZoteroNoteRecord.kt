/*
 * Stores per-id theme note records as one JSON object string keyed by id, each entry holding a
 * note key, an optional version and optional hashes. encodeAll writes the same field names that
 * decodeAll reads back.
 */
package com.bradania.zotero.zotero

import org.json.JSONObject

/** One account's theme-note write-back anchor. */
data class ThemeZoteroNoteRecord(
    val key: String,
    val version: Int?,
    /** Content hash of the theme note's rich text, or null when none is known. */
    val contentHash: String? = null,
    /** Hash of the rendered theme HTML last sent, or null when none is known. */
    val sentHtmlHash: String? = null,
) {
    companion object {
        fun decodeAll(json: String?): Map<String, ThemeZoteroNoteRecord> {
            if (json.isNullOrBlank()) return emptyMap()
            // Malformed JSON gives an empty map instead of throwing.
            val root = runCatching { JSONObject(json) }.getOrNull() ?: return emptyMap()
            return root.keys().asSequence().mapNotNull { id ->
                val entry = root.optJSONObject(id) ?: return@mapNotNull null
                val key = entry.optString("key")
                // optString returns an empty string for a missing key, so entries without a usable
                // key are dropped.
                if (key.isEmpty()) return@mapNotNull null
                // Checking has and isNull keeps an absent or JSON-null version as null rather than
                // 0.
                val version = if (entry.has("version") && !entry.isNull("version")) entry.optInt("version") else null
                fun text(name: String): String? =
                    if (entry.has(name) && !entry.isNull(name)) entry.optString(name) else null
                id to ThemeZoteroNoteRecord(
                    key = key,
                    version = version,
                    contentHash = text("contentHash"),
                    sentHtmlHash = text("sentHTMLHash"),
                )
            }.toMap()
        }

        fun encodeAll(records: Map<String, ThemeZoteroNoteRecord>): String? {
            // An empty map encodes to null, which decodeAll reads back as an empty map.
            if (records.isEmpty()) return null
            val root = JSONObject()
            for ((id, record) in records.toSortedMap()) {
                root.put(
                    id,
                    JSONObject()
                        .put("key", record.key)
                        .putOpt("version", record.version)
                        .putOpt("contentHash", record.contentHash)
                        .putOpt("sentHTMLHash", record.sentHtmlHash),
                )
            }
            return root.toString()
        }
    }
}
