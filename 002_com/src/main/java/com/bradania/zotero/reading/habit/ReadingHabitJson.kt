/*
 * Converts a ReadingHabitRecord to and from a JSONObject, and renders any org.json value as
 * canonical text. write clears the owned keys, then puts only the fields that are present or
 * non-empty. read is lenient: missing, null or unparseable values become null, empty lists or 0,
 * and malformed list entries are dropped. Timestamps travel as strings through isoFromMillis and
 * millisFromIso, and days travel through toString and LocalDay.parse. sorted walks objects and
 * arrays recursively and hands string escaping to GuideJson.quote.
 */
package com.bradania.zotero.reading.habit

import com.bradania.zotero.reading.guide.GuideJson
import com.bradania.mendeley.util.isoFromMillis
import com.bradania.mendeley.util.millisFromIso
import org.json.JSONArray
import org.json.JSONObject

/**
 * Wire form of a [ReadingHabitRecord].
 *
 * [write] only touches the keys listed in [keys]; everything else already in
 * the target object is left as it was. [sorted] gives a canonical rendering
 * with object keys ordered at every depth.
 */
object ReadingHabitJson {

    /**
     * write and read share these keys, so renaming one changes both directions, and objects stored
     * under the old name then read as missing.
     */
    const val TITLE = "title"
    const val FIGURE_LABEL = "figureLabel"
    const val PLAN_ASKED_AT = "planAskedAt"
    const val PLAN = "plan"
    const val RECALL = "recall"
    const val ACTIVE_DAYS = "activeDays"
    const val UPDATED_AT = "updatedAt"

    /** The wire vocabulary a writer understands — unknown keys ride through. */
    val keys: Set<String> = setOf(
        TITLE,
        FIGURE_LABEL,
        PLAN_ASKED_AT,
        PLAN,
        RECALL,
        ACTIVE_DAYS,
        UPDATED_AT,
    )

    fun write(record: ReadingHabitRecord, into: JSONObject = JSONObject()): JSONObject {
        // Reset every key this build owns so a re-write is a function of the
        // record alone, never of what was already in the envelope.
        for (key in keys) into.remove(key)
        // Absent fields are left out rather than written as JSON null, and read treats a missing
        // key the same way it treats a null one.
        record.title?.let { into.put(TITLE, it) }
        record.figureLabel?.let { into.put(FIGURE_LABEL, it) }
        record.planAskedAt?.let { into.put(PLAN_ASKED_AT, isoFromMillis(it)) }
        record.plan?.let { plan ->
            val days = JSONArray()
            plan.days.forEach { day ->
                days.put(
                    JSONObject()
                        .put("date", day.date.toString())
                        .put("units", JSONArray(day.units.map { it.wire })),
                )
            }
            val planJson = JSONObject()
                .put("deadline", plan.deadline.toString())
                .put("days", days)
                .put("madeAt", isoFromMillis(plan.madeAt))
            // remindAt is written as given, but readPlan keeps it only if it reads back as an int
            // of 0 or more.
            plan.remindAt?.let { planJson.put("remindAt", it) }
            into.put(PLAN, planJson)
        }
        // An empty recall list leaves no key, and read rebuilds it as emptyList(), so empty and
        // missing round-trip the same.
        if (record.recall.isNotEmpty()) {
            val array = JSONArray()
            record.recall.forEach { entry ->
                val item = JSONObject()
                    .put("due", entry.due.toString())
                    .put("after", entry.after)
                entry.shownAt?.let { item.put("shownAt", isoFromMillis(it)) }
                entry.answeredAt?.let { item.put("answeredAt", isoFromMillis(it)) }
                entry.answer?.let { item.put("answer", it) }
                array.put(item)
            }
            into.put(RECALL, array)
        }
        if (record.activeDays.isNotEmpty()) {
            into.put(ACTIVE_DAYS, JSONArray(record.activeDays.map { it.toString() }))
        }
        // An updatedAt of 0 or less is treated as unset. For example, -5 writes nothing and reads
        // back as 0.
        if (record.updatedAt > 0) into.put(UPDATED_AT, isoFromMillis(record.updatedAt))
        return into
    }

    fun read(o: JSONObject): ReadingHabitRecord = ReadingHabitRecord(
        title = if (o.has(TITLE) && !o.isNull(TITLE)) o.optString(TITLE) else null,
        figureLabel = if (o.has(FIGURE_LABEL) && !o.isNull(FIGURE_LABEL)) {
            o.optString(FIGURE_LABEL)
        } else {
            null
        },
        planAskedAt = millisFromIso(o.optString(PLAN_ASKED_AT).ifEmpty { null }),
        plan = o.optJSONObject(PLAN)?.let { readPlan(it) },
        recall = o.optJSONArray(RECALL)?.let { readRecall(it) } ?: emptyList(),
        activeDays = o.optJSONArray(ACTIVE_DAYS)?.let { array ->
            (0 until array.length()).mapNotNull { LocalDay.parse(array.optString(it).ifEmpty { null }) }
        } ?: emptyList(),
        updatedAt = millisFromIso(o.optString(UPDATED_AT).ifEmpty { null }) ?: 0,
    )

    private fun readPlan(o: JSONObject): ReadingPlan? {
        // A plan without a parseable deadline is discarded as a whole, which leaves the record's
        // plan null.
        val deadline = LocalDay.parse(o.optString("deadline").ifEmpty { null }) ?: return null
        val days = o.optJSONArray("days")?.let { array ->
            (0 until array.length()).mapNotNull { i ->
                val day = array.optJSONObject(i) ?: return@mapNotNull null
                // Day entries that are not objects or have no parseable date are skipped, and the
                // rest keep their array order.
                val date = LocalDay.parse(day.optString("date").ifEmpty { null }) ?: return@mapNotNull null
                val units = day.optJSONArray("units")?.let { u ->
                    (0 until u.length()).mapNotNull { j -> PlanUnit.of(u.optString(j)) }
                } ?: emptyList()
                ReadingPlan.Day(date, units)
            }
        } ?: emptyList()
        return ReadingPlan(
            deadline = deadline,
            remindAt = if (o.has("remindAt") && !o.isNull("remindAt")) {
                // optInt falls back to -1 on an unreadable value, and takeIf turns that into null.
                // For example, "abc" gives null while 540 stays 540.
                o.optInt("remindAt", -1).takeIf { it >= 0 }
            } else {
                null
            },
            days = days,
            madeAt = millisFromIso(o.optString("madeAt").ifEmpty { null }) ?: 0,
        )
    }

    private fun readRecall(array: JSONArray): List<RecallEntry> = (0 until array.length()).mapNotNull { i ->
        val o = array.optJSONObject(i) ?: return@mapNotNull null
        // A recall entry without a parseable due day is dropped, a missing after defaults to 0,
        // and a missing timestamp gives null.
        val due = LocalDay.parse(o.optString("due").ifEmpty { null }) ?: return@mapNotNull null
        RecallEntry(
            due = due,
            after = o.optInt("after", 0),
            shownAt = millisFromIso(o.optString("shownAt").ifEmpty { null }),
            answeredAt = millisFromIso(o.optString("answeredAt").ifEmpty { null }),
            answer = if (o.has("answer") && !o.isNull("answer")) o.optString("answer") else null,
        )
    }

    /**
     * Canonical JSON — object keys in lexicographic order, at every depth, so
     * two logically equal wires serialize byte-identically.
     */
    fun sorted(value: Any?): String = buildString { appendSorted(value, this) }

    private fun appendSorted(value: Any?, out: StringBuilder) {
        when (value) {
            // Kotlin null and org.json's NULL sentinel both print as null.
            null, JSONObject.NULL -> out.append("null")
            is JSONObject -> {
                out.append('{')
                var first = true
                // Keys sort by String natural order, so "activeDays" comes before "plan" before
                // "title", and "Z" sorts ahead of "a".
                value.keys().asSequence().toList().sorted().forEach { key ->
                    if (!first) out.append(',')
                    first = false
                    out.append(quote(key)).append(':')
                    appendSorted(value.opt(key), out)
                }
                out.append('}')
            }
            is JSONArray -> {
                out.append('[')
                for (i in 0 until value.length()) {
                    if (i > 0) out.append(',')
                    // Array elements keep their order, and only object keys are reordered.
                    appendSorted(value.opt(i), out)
                }
                out.append(']')
            }
            is String -> out.append(quote(value))
            is Boolean -> out.append(value.toString())
            is Number -> out.append(JSONObject.numberToString(value))
            else -> out.append(quote(value.toString()))
        }
    }

    /**
     * Delegating keeps string escaping here identical to GuideJson's.
     */
    fun quote(text: String): String = GuideJson.quote(text)
}
