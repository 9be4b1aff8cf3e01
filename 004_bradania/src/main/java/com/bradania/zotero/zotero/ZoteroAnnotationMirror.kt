package com.bradania.zotero.zotero

import org.json.JSONObject

/**
 * Mirrors Zotero's annotations into [ZoteroAnnotationStore], using the store's
 * per-library version watermark so that only what changed is read again.
 */
object ZoteroAnnotationMirror {
    /** One-minute minimum between re-reads of the same library. */
    const val READ_INTERVAL_MILLIS = 60_000L

    /** The store's library key for a group filter (null or empty = personal library). */
    fun libraryKey(groupId: String?): String {
        // A blank group id maps to the personal library, so "" and null share one watermark.
        return groupId?.takeIf { it.isNotEmpty() }?.let { "group:$it" } ?: "personal"
    }

    /**
     * Reads Zotero's annotations (or just what changed) and applies them to
     * [store]. Returns whether the library's contents visibly changed.
     */
    suspend fun refresh(
        source: ZoteroAnnotationSource,
        library: String,
        groupId: String?,
        store: ZoteroAnnotationStore,
    ): Boolean {
        val since = store.version(library)
        val latest = source.libraryVersion(groupId)
        // Same version on both sides means nothing changed; a missing watermark always forces a
        // full read.
        if (since != null && since == latest) return false
        val modified = source.libraryAnnotations(since, groupId)
        // A first read has no baseline to diff deletions against, so it asks for none and replaces
        // the library wholesale instead.
        val deleted = if (since == null) emptyList() else source.deletedKeys(since, groupId)
        // Rows that fail to map are dropped here but still count as modified in the return value.
        val rows = modified.mapNotNull { row(it) }
        // The watermark is saved with the rows in one call, so the next refresh starts from this
        // version.
        store.apply(library, rows, deleted, replacing = since == null, version = latest)
        return since == null || modified.isNotEmpty() || deleted.isNotEmpty()
    }

    /**
     * Maps one Zotero annotation in either payload shape ([data] nested, or flat).
     * Rows of an unknown type, or without a key or parent item, are skipped.
     */
    fun row(item: JSONObject): ZoteroAnnotationRow? {
        val data = item.optJSONObject("data") ?: item
        // The key may sit at the top level or inside data, depending on payload shape.
        val key = item.optString("key").ifEmpty { data.optString("key") }
        if (key.isEmpty()) return null
        val fileId = data.optString("parentItem")
        if (fileId.isEmpty()) return null
        val kind = when (data.optString("annotationType")) {
            "underline" -> "underline"
            "highlight" -> "highlight"
            "note" -> "sticky_note"
            "text" -> "text"
            "image" -> "image"
            else -> return null
        }
        // The position is a JSON string; unparsable or missing positions fall back to page index
        // 0.
        val page = data.optionalString("annotationPosition")
            ?.let { runCatching { JSONObject(it).optInt("pageIndex", 0) }.getOrNull() } ?: 0
        return ZoteroAnnotationRow(
            key = key,
            fileId = fileId,
            kind = kind,
            page = page.coerceAtLeast(0) + 1,
            text = data.optionalString("annotationText"),
            comment = data.optionalString("annotationComment"),
            color = data.optionalString("annotationColor") ?: DEFAULT_COLOR,
            sortIndex = data.optionalString("annotationSortIndex"),
        )
    }

    private fun JSONObject.optionalString(name: String): String? {
        // A JSON null would otherwise come back from optString as the text "null".
        if (isNull(name)) return null
        return optString(name).takeIf { it.isNotBlank() }
    }

    /** Zotero's default annotation color (yellow). */
    const val DEFAULT_COLOR = "#ffd400"

    /**
     * Per-key timestamps of started reads: a key is read at most once per
     * interval.
     */
    class ReadThrottle(private val intervalMillis: Long) {
        private val last = HashMap<String, Long>()

        /** True when this key should be read now (and records now as its start). */
        @Synchronized
        fun tryStart(key: String, nowMillis: Long): Boolean {
            val prior = last[key]
            // A clock that moves backwards gives a negative gap, which also counts as too soon.
            if (prior != null && nowMillis - prior < intervalMillis) return false
            // Time is recorded when a read starts, so a failed read still blocks retries for the
            // interval.
            last[key] = nowMillis
            return true
        }
    }

    val throttle = ReadThrottle(READ_INTERVAL_MILLIS)
}
