package com.bradania.zotero.reading.guide

import com.bradania.mendeley.ai.PaperCardPassage

/**
 * One card sentence of a field, with the first passage it cites that has text; [passage] is
 * null when none does.
 */
data class ReadingGuideCardQuote(
    val sentence: String,
    val passage: PaperCardPassage?,
)
