/*
 * Turns a bibliographic record into a CSL-JSON object built with org.json. toJson writes id, type,
 * title and an author array, then adds optional fields only when they are non-null. Extra keys
 * beginning with x- carry item, group, select-URI and file identifiers alongside the standard CSL
 * fields.
 */
package com.bradania.zotero.export

import org.json.JSONArray
import org.json.JSONObject

data class CslItem(
    val id: String,
    val type: String,
    val title: String,
    val author: List<Name>,
    val year: Int?,
    val doi: String?,
    val url: String?,
    val zoteroItemKey: String?,
    val zoteroGroupId: String?,
    val zoteroSelectUri: String?,
    val bradaniaFileId: String
) {
    data class Name(val family: String? = null, val given: String? = null, val literal: String? = null)

    /**
     * The first author's family name, or their literal name when family is null; null when the
     * author list is empty.
     */
    val firstAuthorFamily: String?
        get() = author.firstOrNull()?.let { it.family ?: it.literal }

    fun toJson(): JSONObject {
        val o = JSONObject()
            .put("id", id)
            .put("type", type)
            .put("title", title)

        val authors = JSONArray()
        for (a in author) {
            authors.put(
                JSONObject()
                    .putOpt("family", a.family)
                    .putOpt("given", a.given)
                    .putOpt("literal", a.literal)
            )
        }
        o.put("author", authors)

        // For year 2019 this writes "issued": {"date-parts": [[2019]]}; a null year leaves out the
        // issued key entirely.
        val y = year
        if (y != null) {
            o.put(
                "issued",
                JSONObject().put("date-parts", JSONArray().put(JSONArray().put(y)))
            )
        }
        // putOpt skips null values, so missing fields are absent from the output rather than
        // written as JSON null.
        o.putOpt("DOI", doi)
        o.putOpt("url", url)
        o.putOpt("x-zotero-item-key", zoteroItemKey)
        o.putOpt("x-zotero-group-id", zoteroGroupId)
        o.putOpt("x-zotero-select-uri", zoteroSelectUri)
        o.put("x-bradania-file-id", bradaniaFileId)
        return o
    }
}
