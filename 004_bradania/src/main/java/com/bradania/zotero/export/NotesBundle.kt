package com.bradania.zotero.export

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** Portable export shape: the exported items together with their flattened notes. */
data class NotesBundle(
    val schemaVersion: Int = CURRENT_SCHEMA_VERSION,
    val exportedAt: Instant,
    val source: String,
    val items: List<CslItem>,
    val notes: List<BundleNote>,
) {
    data class Section(val path: List<String>, val notes: List<BundleNote>)

    /** Group a single item's notes into ordered sections, preserving first-seen path order. */
    fun sections(itemId: String): List<Section> =
        notes.filter { it.itemId == itemId }
            .groupBy { it.sectionPath }
            .map { (path, list) -> Section(path, list) }

    /**
     * exportedAt is stored as its ISO-8601 string from Instant.toString.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("schemaVersion", schemaVersion)
            .put("exportedAt", exportedAt.toString())
            .put("source", source)
            .put("items", JSONArray().apply { items.forEach { put(it.toJson()) } })
            .put("notes", JSONArray().apply { notes.forEach { put(it.toJson()) } })

    companion object {
        // Written as schemaVersion by default unless a caller passes another value.
        const val CURRENT_SCHEMA_VERSION = 1
    }
}
