/*
 * Reduces a list of sidecar generations to one document by merging them pairwise in list order.
 * The first readable generation seeds the result and each later one is merged into it. The schema
 * field of each generation is checked with org.json before merging. A failing merge keeps the
 * previous document, so one bad generation costs only itself. merge is a parameter that defaults
 * to the core's merge, so a different merge function can be passed in.
 */
package com.bradania.zotero.ink

import com.bradania.zotero.core.BradaniaCore
import org.json.JSONObject

/**
 * Folds the sidecar generations kept on the server (oldest first) into one document through the
 * core's ink merge. A generation that does not parse, or carries a schema newer than this build
 * writes ([InkSyncEngine.CURRENT_SCHEMA]), is left out and counted as unreadable.
 */
object InkGenerations {
    /** The folded document (null when no generation could be read) and how many were left out. */
    class Folded(val doc: ByteArray?, val unreadable: Int)

    fun fold(
        generations: List<ByteArray>,
        merge: (ByteArray, ByteArray) -> ByteArray = BradaniaCore::mergeInk,
    ): Folded {
        var doc: ByteArray? = null
        var unreadable = 0
        for (generation in generations) {
            val schema = runCatching {
                // A missing schema field counts as the current schema, so a generation without it
                // is still folded.
                JSONObject(String(generation, Charsets.UTF_8)).optInt("schema", InkSyncEngine.CURRENT_SCHEMA)
            }.getOrNull()
            // schema is null when the bytes are not a JSON object; both that case and a newer
            // schema skip the generation.
            if (schema == null || schema > InkSyncEngine.CURRENT_SCHEMA) {
                unreadable++
                continue
            }
            val before = doc
            // The first readable generation is taken as is without calling merge, so a lone
            // generation comes back byte for byte.
            doc = if (before == null) generation else runCatching { merge(before, generation) }.getOrElse {
                unreadable++
                before
            }
        }
        /**
         * doc stays null only when the list is empty or every generation was skipped; for an empty
         * list, unreadable is 0.
         */
        return Folded(doc, unreadable)
    }
}
