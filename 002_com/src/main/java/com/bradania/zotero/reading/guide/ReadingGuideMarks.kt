package com.bradania.zotero.reading.guide

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The held guide paragraph marks. generation only moves when the marks actually change.
 */
class ReadingGuideMarks {
    var current by mutableStateOf(ReadingParagraphRoles.NONE)
        private set

    fun show(roles: Map<String, ReadingGuide.ParagraphRole>) {
        // Map equality compares entries, so an equal map with a new instance leaves the generation
        // unchanged.
        if (roles == current.roles) return
        current = ReadingParagraphRoles(roles, current.generation + 1)
    }
}
