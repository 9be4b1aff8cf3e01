package com.bradania.zotero.reading

import com.bradania.zotero.translation.TranslationSourceBlock
import com.bradania.mendeley.reading.LineJoinBasis
import com.bradania.mendeley.reading.InlineMathSpan

/**
 * One block in reading order, also usable as a translation source. Only the type string decides
 * the figure, table and page-image checks.
 */
data class ReadingItem(
    override val id: String,
    /** Block kind, e.g. "figure", "table" or "pageImage". */
    override val type: String,
    val level: Int,
    override val text: String?,
    override val captionText: String?,
    override val continuesIntoNext: Boolean,
    override val sourcePage: Int,
    val sourceBlockId: String,
    /** Equation label of the block, if any. */
    val equationNumber: String? = null,
    val inkBucket: Long = 0L,
    val inkIdentityJson: String = "{}",
    val inkCandidateJson: String = "{}",
    val captionBlockId: String? = null,
    /** Inline math spans (see [InlineMathSpan]). */
    override val inlineMath: List<InlineMathSpan> = emptyList(),
    val inkBasis: LineJoinBasis? = null,
    /** Script runs for [text]. */
    override val scripts: List<ScriptRun> = emptyList(),
    /** Script runs for [captionText]. */
    override val captionScripts: List<ScriptRun> = emptyList(),
    val floatText: String? = null,
) : TranslationSourceBlock {
    /** True for figure and table cards. */
    fun isFigureCard(): Boolean = type == "figure" || type == "table"

    /** A whole-page image block. */
    fun isPageImage(): Boolean = type == "pageImage"

    /**
     * A figure card whose caption block is its own source block, i.e. no separate caption was recovered.
     */
    override val isCaptionlessFloat: Boolean get() = isFigureCard() && captionBlockId == sourceBlockId

    /**
     * Falls back to the block text when no caption text exists, so it is null only when both are
     * null. A figure whose caption was not split off still shows something. Keep it in step with
     * shownCaptionScripts, which picks its runs by the same null check.
     */
    val shownCaption: String? get() = captionText ?: text
    /** Scripts paired with exactly the text [shownCaption] returns. */
    val shownCaptionScripts: List<ScriptRun> get() = if (captionText != null) captionScripts else scripts
}
