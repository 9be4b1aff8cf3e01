package com.bradania.family

import java.time.Instant
import org.json.JSONObject

/** One edition's LaTeX catalogue: its libraries, their collections and the catalogued papers. */
data class Catalogue(
    val version: Int,
    val edition: String,
    val updatedAt: Instant,
    val libraries: List<Library>,
    val collections: List<Collection>,
    val papers: List<Paper>,
) {
    data class Library(val id: String, val name: String)

    /** A collection of [library]; [parent] is the id of the collection it sits in, if any. */
    data class Collection(
        val id: String,
        val library: String,
        val name: String,
        val parent: String?,
        val papers: List<String>,
    )

    fun encode(): String = JSONObject()
        .put("version", version)
        .put("edition", edition)
        .put("updatedAt", updatedAt.toString())
        .put("libraries", libraries.toJsonArray { JSONObject().put("id", it.id).put("name", it.name) })
        .put("collections", collections.toJsonArray {
            JSONObject().put("id", it.id).put("library", it.library).put("name", it.name)
                .putOpt("parent", it.parent).put("papers", it.papers.toJsonArray { p -> p })
        })
        .put("papers", papers.toJsonArray { it.toJson() })
        .toString()

    companion object {
        fun decode(text: String): Catalogue {
            val o = JSONObject(text)
            return Catalogue(
                version = o.getInt("version"),
                edition = o.getString("edition"),
                updatedAt = o.instant("updatedAt"),
                libraries = o.objects("libraries") { Library(it.getString("id"), it.optString("name")) },
                collections = o.objects("collections") {
                    Collection(it.getString("id"), it.getString("library"), it.optString("name"),
                        it.optText("parent"), it.strings("papers"))
                },
                papers = o.objects("papers") { Paper.fromJson(it) },
            )
        }
    }
}
