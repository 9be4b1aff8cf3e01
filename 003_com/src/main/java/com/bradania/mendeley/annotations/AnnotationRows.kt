package com.bradania.mendeley.annotations

import org.json.JSONObject

/**
 * Count the live rows of the `annotations` array of a sidecar
 * document: rows without a tombstone and without a pending delete.
 * Everything else in the document is ignored.
 */
fun liveAnnotationCount(root: JSONObject): Int = countRows(root) { it.isLiveAnnotation() }

/**
 * Rows the next push must carry upstream: any annotation whose
 * `pendingOp` is `create` / `update` / `delete`.
 */
fun pendingPushCount(root: JSONObject): Int = countRows(root) { it.owesPush() }

/**
 * A document with no `annotations` array counts as zero rows rather than an error.
 */
private inline fun countRows(root: JSONObject, predicate: (JSONObject) -> Boolean): Int {
    val rows = root.optJSONArray("annotations") ?: return 0
    var count = 0
    for (i in 0 until rows.length()) {
        if (predicate(rows.getJSONObject(i))) count++
    }
    return count
}

/** A row the index still counts: no tombstone and no pending delete. */
fun JSONObject.isLiveAnnotation(): Boolean =
    !has("tombstonedAt") && optString("pendingOp") != "delete"

/** A row the next push must carry upstream. */
fun JSONObject.owesPush(): Boolean = optString("pendingOp") in PENDING_OPS

/**
 * Only these three values owe a push; a missing `pendingOp` reads as an empty string and matches
 * none of them.
 */
private val PENDING_OPS = setOf("create", "update", "delete")
