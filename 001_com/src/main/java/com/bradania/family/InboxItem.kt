/*
 * Serializes one inbox entry to JSON text, with [Paper] supplying the nested paper object.
 */
package com.bradania.family

import java.time.Instant
import org.json.JSONObject

/** One paper sent to the LaTeX edition's inbox: a cite, or a quote with its excerpt. */
data class InboxItem(
    val id: String,
    val created: Instant,
    val kind: Kind,
    val paper: Paper,
    val excerpt: String?,
    val pageLabel: String?,
    val link: String?,
) {
    enum class Kind(val wire: String) { CITE("cite"), QUOTE("quote") }

    /**
     * created goes out as ISO-8601 text. A null excerpt, pageLabel or link is omitted rather than
     * written as null.
     */
    fun encode(): String = JSONObject()
        .put("id", id)
        .put("created", created.toString())
        .put("kind", kind.wire)
        .put("paper", paper.toJson())
        .putOpt("excerpt", excerpt)
        .putOpt("pageLabel", pageLabel)
        .putOpt("link", link)
        .toString()
}
