/*
 * Models a catalogue paper and converts it to and from JSON. toJson and fromJson use the same
 * keys, so an optional field left out on write comes back as null or empty on read.
 */
package com.bradania.family

import java.time.Instant
import org.json.JSONObject

/** One paper of a LaTeX catalogue (or of an inbox item), with the key it is cited under. */
data class Paper(
    val id: String,
    val key: String,
    val bibtex: String,
    val title: String,
    val authors: List<String>,
    val year: Int?,
    val lastOpened: Instant?,
    val highlights: List<Highlight> = emptyList(),
    val notices: List<Notice> = emptyList(),
    val link: String? = null,
    val library: String,
    val keySource: KeySource,
    val doi: String? = null,
    val arxiv: String? = null,
    val collections: List<String> = emptyList(),
) {
    /** Where the citation key came from. */
    enum class KeySource(val wire: String) {
        /** Declared in the reference library. */
        LIBRARY("library"),
        /** Made from a local paper's title. */
        TITLE("title"),
        /** Made from the bibliographic record. */
        GENERATED("generated");

        companion object {
            /**
             * An unknown or missing wire value falls back to GENERATED: "title" gives TITLE, while
             * "custom" or null gives GENERATED.
             */
            fun of(wire: String?): KeySource = entries.firstOrNull { it.wire == wire } ?: GENERATED
        }
    }

    /** One highlight of the paper, with the page it sits on. */
    data class Highlight(
        val page: Int,
        val pageLabel: String?,
        val text: String,
        val comment: String?,
        val link: String?,
    )

    /** A remark shown next to the paper in the LaTeX edition. */
    data class Notice(val kind: String, val text: String)

    /**
     * List fields are always written, even when empty, so readers always find an array. Scalar
     * optional fields are omitted when null.
     */
    internal fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("key", key).put("bibtex", bibtex).put("title", title)
        .put("authors", authors.toJsonArray { it })
        .putOpt("year", year)
        .putOpt("lastOpened", lastOpened?.toString())
        .put("highlights", highlights.toJsonArray {
            // page is always written; on read a missing page becomes 0 through optInt.
            JSONObject().put("page", it.page).putOpt("pageLabel", it.pageLabel).put("text", it.text)
                .putOpt("comment", it.comment).putOpt("link", it.link)
        })
        .put("notices", notices.toJsonArray { JSONObject().put("kind", it.kind).put("text", it.text) })
        .putOpt("link", link)
        .put("library", library)
        .put("keySource", keySource.wire)
        .putOpt("doi", doi)
        .putOpt("arxiv", arxiv)
        .put("collections", collections.toJsonArray { it })

    internal companion object {
        // Only id and key are required and throw when missing. Other text fields read as empty
        // text, and missing lists read as empty lists.
        fun fromJson(o: JSONObject): Paper = Paper(
            id = o.getString("id"),
            key = o.getString("key"),
            bibtex = o.optString("bibtex"),
            title = o.optString("title"),
            authors = o.strings("authors"),
            year = o.optIntOrNull("year"),
            lastOpened = o.optInstant("lastOpened"),
            highlights = o.objects("highlights") {
                // pageLabel, comment and link use optText, so both an absent key and a JSON null
                // come back as null.
                Highlight(it.optInt("page"), it.optText("pageLabel"), it.optString("text"),
                    it.optText("comment"), it.optText("link"))
            },
            notices = o.objects("notices") { Notice(it.optString("kind"), it.optString("text")) },
            link = o.optText("link"),
            library = o.optString("library"),
            keySource = KeySource.of(o.optText("keySource")),
            doi = o.optText("doi"),
            arxiv = o.optText("arxiv"),
            collections = o.strings("collections"),
        )
    }
}
