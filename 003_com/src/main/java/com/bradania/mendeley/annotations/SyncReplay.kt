package com.bradania.mendeley.annotations

import org.json.JSONArray
import org.json.JSONObject

/**
 * Records local edits and re-runs them on top of a document that came back from elsewhere.
 * Callers call [begin], [record] each applied edit, then [replayOnto] on the returned doc.
 * Not thread-safe.
 *
 * @param rename applies a list of (from, to) id renames to doc bytes
 */
class SyncReplay(private val rename: (ByteArray, List<Pair<String, String>>) -> ByteArray) {

    private class Edit(val op: (ByteArray) -> ByteArray, val created: List<String>)

    private var edits: MutableList<Edit>? = null

    /** True between [begin] and [replayOnto]/[abort]. */
    val recording: Boolean get() = edits != null

    fun begin() { edits = mutableListOf() }

    fun abort() { edits = null }

    /**
     * Record one applied op plus the ids it created. No-op outside a [begin]/[replayOnto] window.
     */
    fun record(op: (ByteArray) -> ByteArray, before: ByteArray, after: ByteArray) {
        val log = edits ?: return
        log.add(Edit(op, createdRows(before, after)))
    }

    /**
     * Re-run local ops onto [outcome], then end the window. Ops that throw are skipped and passed
     * to [onSkipped]. Returns the merged bytes.
     */
    fun replayOnto(outcome: ByteArray, onSkipped: (Throwable) -> Unit = {}): ByteArray {
        val log = edits.orEmpty()
        // Clearing before replay ends the window, so record calls made by replayed ops are
        // ignored.
        edits = null
        var doc = outcome
        for (edit in log) {
            // A throwing op is dropped and replay continues with the unchanged doc, so later ops
            // still run.
            val replayed = try { edit.op(doc) } catch (t: Exception) { onSkipped(t); continue }
            val minted = createdRows(doc, replayed)
            // Ids are diffed against the doc just before this op, so rows minted by earlier
            // replayed ops are not counted again.
            doc = keepIds(replayed, minted, edit.created, onSkipped)
        }
        return doc
    }

    /** Renames ids minted by a replayed op back to the ids the original op created. */
    private fun keepIds(
        doc: ByteArray, minted: List<String>, original: List<String>, onSkipped: (Throwable) -> Unit,
    ): ByteArray {
        // Renames only pair up when both ops created the same number of rows; otherwise ids are
        // left as minted.
        if (minted == original || minted.size != original.size) return doc
        // Pairs are matched by position, so both lists must keep creation order; unchanged ids are
        // dropped from the rename.
        val pairs = minted.zip(original).filter { (m, o) -> m != o }
        // A failed rename keeps the replayed doc rather than losing the edit.
        return try { rename(doc, pairs) } catch (t: Exception) { onSkipped(t); doc }
    }

    companion object {
        /**
         * Unparseable bytes or a missing array count as having no ids.
         */
        private fun ids(bytes: ByteArray): List<String> = runCatching {
            val rows = JSONObject(String(bytes, Charsets.UTF_8)).optJSONArray("annotations") ?: JSONArray()
            (0 until rows.length()).map { rows.getJSONObject(it).optString("id") }
        }.getOrDefault(emptyList())

        /** Ids in [after] that weren't in [before] — what a minting op created (order preserved). */
        fun createdRows(before: ByteArray, after: ByteArray): List<String> {
            // Same array instance means the op returned its input unchanged, so nothing was
            // created and parsing is skipped.
            if (after === before) return emptyList()
            val known = ids(before).toHashSet()
            // Rows without an id read as empty strings and are excluded.
            return ids(after).filter { it.isNotEmpty() && it !in known }
        }

        /** Builds the `{"renames": [{"from", "to"}]}` JSON for a list of id renames. */
        fun renameParams(pairs: List<Pair<String, String>>): ByteArray {
            val renames = JSONArray(pairs.map { JSONObject().put("from", it.first).put("to", it.second) })
            return JSONObject().put("renames", renames).toString().toByteArray(Charsets.UTF_8)
        }
    }
}
