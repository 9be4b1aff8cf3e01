/*
 * Holds one exported note and serializes it to a JSON object, with isQuote telling whether its
 * kind is a quoted one.
 */
package com.bradania.zotero.export

import org.json.JSONArray
import org.json.JSONObject

/**
 * Note entry of an export bundle, serialized by [toJson].
 */
data class BundleNote(
    val id: String,
    val itemId: String,
    val kind: String,
    val page: Int,
    val sectionPath: List<String>,
    val blockId: String?,
    val text: String?,
    val comment: String?,
    val color: String,
    val createdAt: String,
    val zoteroSelectUri: String?,
    val bradaniaUri: String
) {
    /**
     * True only for the exact lowercase kinds highlight, underline and image; any other string
     * gives false.
     */
    fun isQuote(): Boolean = kind == "highlight" ||
        kind == "underline" || kind == "image"

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("itemId", itemId)
        put("kind", kind)
        put("page", page)
        put("sectionPath", JSONArray(sectionPath))
        // putOpt skips null values, so a missing blockId, text, comment or Zotero URI leaves its
        // key out.
        putOpt("blockId", blockId)
        putOpt("text", text)
        putOpt("comment", comment)
        put("color", color)
        put("createdAt", createdAt)
        putOpt("zoteroSelectURI", zoteroSelectUri)
        put("bradaniaURI", bradaniaUri)
    }
}
