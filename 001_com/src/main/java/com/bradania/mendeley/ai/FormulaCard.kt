package com.bradania.mendeley.ai

import com.bradania.mendeley.reading.ReadingPdfBox
import com.bradania.mendeley.reading.ScriptRun

/**
 * The snapshot behind one formula card.
 *
 * [region] is the formula box on page [pageIndex].
 */
data class FormulaCard(
    val paperId: String,
    val formulaId: String,
    val text: String,
    val scripts: List<ScriptRun> = emptyList(),
    val number: String? = null,
    val pageIndex: Int,
    val region: ReadingPdfBox,
    /** The formula ids of this paper; empty by default. */
    val paperFormulaIds: Set<String> = emptySet(),
)
