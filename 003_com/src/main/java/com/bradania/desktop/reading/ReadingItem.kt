/*
 * Holds one block of reading content as an immutable value that also serves as a
 * TranslationSourceBlock, exposing its id, type, text, caption, page, continuation flag and inline
 * math to translation code.
 */
package com.bradania.desktop.reading

import com.bradania.mendeley.reading.InlineMathSpan
import com.bradania.mendeley.reading.LineJoinBasis
import com.bradania.mendeley.translation.TranslationSourceBlock

/**
 * Data-class equality and hashCode cover every constructor field, so items with identical text but
 * different ink fields or inkBasis compare unequal; omitted ink fields default to 0, "{}" and
 * null.
 */
data class ReadingItem(
    override val id: String,
    override val type: String,
    val level: Int,
    override val text: String?,
    override val captionText: String?,
    override val continuesIntoNext: Boolean,
    override val sourcePage: Int,
    val sourceBlockId: String,
    val equationNumber: String?,
    val captionBlockId: String? = null,
    val inkBucket: Long = 0,
    val inkIdentityJson: String = "{}",
    val inkCandidateJson: String = "{}",
    override val inlineMath: List<InlineMathSpan> = emptyList(),
    val inkBasis: LineJoinBasis? = null,
) : TranslationSourceBlock
