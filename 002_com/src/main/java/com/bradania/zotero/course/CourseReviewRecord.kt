package com.bradania.zotero.course

import androidx.compose.runtime.internal.StabilityInferred
import java.time.Instant
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/** One completed review of a guide week. */
@StabilityInferred(parameters = 0)
data class CourseReviewRecord(
    /** Chosen option index per step. */
    val answers: List<Int>,
    /** How many answers matched when recorded. */
    val matched: Int,
    val atMillis: Long,
) {
    /** Serialized with "at" as an ISO-8601 instant truncated to whole seconds. */
    fun toJson(): JSONObject = JSONObject()
        .put("answers", JSONArray(answers))
        .put("matched", matched)
        .put("at", DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochSecond(atMillis / 1000)))

    companion object {
        /** Null when the object, its answers, any non-numeric answer or the "at" instant is missing or invalid. */
        fun fromJson(o: JSONObject?): CourseReviewRecord? {
            if (o == null) return null
            val array = o.optJSONArray("answers") ?: return null
            val answers = buildList {
                for (i in 0 until array.length()) {
                    // A single non-numeric entry returns null from fromJson itself, not just from
                    // the list builder, so the whole record is dropped.
                    add((array.opt(i) as? Number)?.toInt() ?: return null)
                }
            }
            // toJson writes whole seconds, so a round trip loses the sub-second part of atMillis;
            // a missing "at" parses an empty string and fails.
            val at = runCatching { Instant.parse(o.optString("at")).toEpochMilli() }
                .getOrNull() ?: return null
            // A missing "matched" reads as 0 rather than rejecting the record.
            return CourseReviewRecord(answers, o.optInt("matched"), at)
        }
    }
}
