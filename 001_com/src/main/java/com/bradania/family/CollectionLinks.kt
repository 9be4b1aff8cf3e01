/*
 * Parses the linked-collections JSON into [CollectionLinks.Link] values.
 */
package com.bradania.family

import org.json.JSONObject

/**
 * The collections a LaTeX project is linked to (`links-latex.json`, written by the LaTeX edition):
 * their papers always make the catalogue.
 */
data class CollectionLinks(val collections: List<Link>) {
    /** A linked collection of one edition's library, with or without its subcollections. */
    data class Link(
        val edition: String,
        val library: String,
        val collection: String,
        val subcollections: Boolean,
    )

    companion object {
        fun decode(text: String): CollectionLinks = CollectionLinks(
            JSONObject(text).objects("collections") {
                // edition, library and collection are required, so one missing makes decode throw;
                // subcollections defaults to false.
                Link(it.getString("edition"), it.getString("library"), it.getString("collection"),
                    it.optBoolean("subcollections", false))
            },
        )
    }
}
