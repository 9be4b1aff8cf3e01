package com.bradania.zotero.course

import androidx.compose.runtime.internal.StabilityInferred
import com.bradania.zotero.observability.Analytics
import kotlin.math.max

/**
 * The Reader Guide funnel: which field is picked, where the pick comes from, and how guide reviews go.
 * All attributes are fixed tokens; counts are coarse buckets.
 */
@StabilityInferred(parameters = 0)
open class CourseSignals {
    enum class Via(val wire: String) {
        LIBRARY("library"),
        SETTINGS("settings");
    }

    open fun fieldChosen(field: CourseField, via: Via) {
        Analytics.signal("Course.fieldChosen", mapOf("field" to field.wire, "via" to via.wire))
    }

    /**
     * A week review finished. [field] null = no field chosen; [matched]/[total] are sent as buckets.
     */
    open fun reviewDone(field: CourseField?, matched: Int, total: Int) {
        Analytics.signal(
            "Guide.reviewDone",
            mapOf(
                "field" to (field?.wire ?: "none"),
                "matched" to count(matched),
                "total" to count(total),
            ),
        )
    }

    /**
     * The companion is itself a CourseSignals, so CourseSignals.reviewDone works without an
     * instance, while subclasses can override the open methods.
     */
    companion object : CourseSignals() {
        /** Bucket: negatives as "0", 0..9 as-is, 10 and above as "10+". */
        fun count(n: Int): String = if (n >= 10) "10+" else max(0, n).toString()
    }
}
