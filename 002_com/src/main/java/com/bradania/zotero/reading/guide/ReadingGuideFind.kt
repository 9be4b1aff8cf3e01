package com.bradania.zotero.reading.guide

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bradania.mendeley.ai.PaperCardField
import com.bradania.zotero.annotations.StoredHighlight

/**
 * The find flow for the guide's paper card: pick a field, drag a highlight, the drawn
 * highlight comes back as that field's citation. One field at a time; the role colors the drag.
 */
class ReadingGuideFind {
    /** The field currently recording citations, or null when not recording. */
    var role by mutableStateOf<PaperCardField?>(null)
    var onHighlight: ((StoredHighlight) -> Unit)? = null

    val isArmed: Boolean get() = role != null

    /**
     * Arming again replaces both the field and the callback, so only the latest field receives
     * citations.
     */
    fun arm(field: PaperCardField, onHighlight: (StoredHighlight) -> Unit) {
        role = field
        this.onHighlight = onHighlight
    }

    fun disarm() {
        role = null
        onHighlight = null
    }

    /** True while armed and [kind] is a plain text highlight. */
    fun takesExisting(kind: String): Boolean = role != null && kind == "highlight"

    /** What the drag should paint: the armed field's hue, or what the caller would use. */
    fun colorFor(kind: String, rgb: Triple<Int, Int, Int>?): Triple<Int, Int, Int>? {
        val field = role ?: return rgb
        // Only plain highlights take the field's hue; other kinds keep the caller's color even
        // while armed.
        return if (kind == "highlight") ReadingGuide.rgb(ReadingGuide.color(field)) else rgb
    }

    /** Hands a highlight made while armed to the armed field's callback. */
    fun made(row: StoredHighlight) {
        // Only plain highlights made while armed count; other kinds never reach the callback.
        if (role == null || row.kind != "highlight") return
        onHighlight?.invoke(row)
    }
}
