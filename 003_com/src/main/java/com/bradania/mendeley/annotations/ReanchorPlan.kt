package com.bradania.mendeley.annotations

import org.json.JSONArray
import org.json.JSONObject

/**
 * One document's re-anchor plan: the annotations to move, the ones that could not be resolved,
 * and how many were left untouched.
 *
 * [toWireJson] builds the request body from the moves.
 */
data class ReanchorPlan(
    val moves: List<Move> = emptyList(),
    val unresolved: List<String> = emptyList(),
    val untouched: Int = 0,
) {
    /**
     * One entry per annotation to move; confidence is carried here but never written to the wire
     * body.
     */
    data class Move(
        val annotationId: String,
        val positions: List<AnnotationPosition>,
        val anchor: StructuralAnchor,
        val confidence: AnchorConfidence,
    )

    /** Whether there is nothing to send: nothing moved and nothing unresolved. */
    val isEmpty: Boolean get() = moves.isEmpty() && unresolved.isEmpty()

    /**
     * The request body: the moves plus the actor name the write is attributed to
     * ([actorDisplayName]).
     */
    fun toWireJson(actorDisplayName: String): JSONObject = JSONObject()
        .put("moves", JSONArray(moves.map { move ->
            JSONObject()
                .put("localId", move.annotationId)
                .put("positions", JSONArray(move.positions.map { it.toWireJson() }))
                .put("anchor", move.anchor.toWireJson())
        }))
        .put("actorDisplayName", actorDisplayName)
}
