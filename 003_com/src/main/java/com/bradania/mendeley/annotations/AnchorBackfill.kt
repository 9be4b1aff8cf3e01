package com.bradania.mendeley.annotations

import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure planner for one-time anchor backfill of a document's legacy
 * annotations and notes.
 */
object AnchorBackfill {
    /**
     * Resolve anchors for every subject that doesn't already carry a current
     * one. Builds one [StructuralAnchorResolver.BlockOwnerIndex] for all subjects.
     */
    fun plan(
        subjects: List<AnchorSubject>,
        document: AnchorDocument,
        contentSha1: String,
    ): List<Pair<String, StructuralAnchor>> = plan(subjects, StructuralAnchorResolver.BlockOwnerIndex(document), contentSha1)

    /**
     * Overload for callers that already hold an index, so several batches can share one. Result
     * order follows subjects; skipped ones leave no entry.
     */
    fun plan(
        subjects: List<AnchorSubject>,
        index: StructuralAnchorResolver.BlockOwnerIndex,
        contentSha1: String,
    ): List<Pair<String, StructuralAnchor>> = subjects.mapNotNull { subject ->
        if (subject.anchor?.current == true) return@mapNotNull null
        // Subjects the resolver cannot anchor return null and are dropped, so the result may be
        // shorter than the input list.
        StructuralAnchorResolver.makeAnchor(
            kind = subject.kind,
            positions = subject.positions,
            index = index,
            sourceContentSha1 = contentSha1,
            quotedText = subject.text,
        )?.let { subject.id to it }
    }

    /** Wire body listing each local id with its anchor. */
    fun toWireJson(anchors: List<Pair<String, StructuralAnchor>>): JSONObject {
        // Keeps the pair order of the input; duplicate local ids are written as separate items.
        val items = anchors.map { (localId, anchor) ->
            JSONObject().put("localId", localId).put("anchor", anchor.toWireJson())
        }
        return JSONObject().put("anchors", JSONArray(items))
    }
}
