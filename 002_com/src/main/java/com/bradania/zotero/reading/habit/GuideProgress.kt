/*
 * Keeps one paper's reading-guide progress as an immutable value implementing
 * ReadingGuideProgress; a new instance starts at the TITLE step with nothing found and no
 * timestamps.
 */
package com.bradania.zotero.reading.habit

import com.bradania.mendeley.ai.PaperCardField
import com.bradania.zotero.reading.guide.ReadingGuide

/**
 * Plain in-memory [ReadingGuideProgress].
 */
data class GuideProgress(
    override val step: ReadingGuide.Step = ReadingGuide.Step.TITLE,
    override val completedPasses: List<Int> = emptyList(),
    val found: Set<PaperCardField> = emptySet(),
    override val startedAt: Long? = null,
    override val closedAt: Long? = null,
    override val readAt: Long? = null,
    override val updatedAt: Long = 0L,
) : ReadingGuideProgress {
    /**
     * A field counts as found only when it is in the found set.
     */
    override fun isFound(field: PaperCardField) = field in found
}
