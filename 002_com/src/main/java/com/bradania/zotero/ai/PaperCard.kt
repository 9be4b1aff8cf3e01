package com.bradania.zotero.ai

import com.bradania.mendeley.ai.PaperCardField
import com.bradania.mendeley.ai.PaperCardSentence
import com.bradania.mendeley.ai.PaperCardPassage

data class PaperCard(
    val fields: Map<PaperCardField, List<PaperCardSentence>>,
    val passages: List<PaperCardPassage>,
    val dropped: Int,
    val modelID: String
) {
    /**
     * Missing field gives an empty list, never null.
     */
    fun sentences(field: PaperCardField) = fields[field].orEmpty()
    /**
     * True when there are no fields at all or every field has no sentences.
     */
    val isEmpty: Boolean get() = fields.values.all { it.isEmpty() }

    fun passage(number: Int): PaperCardPassage? = passages.firstOrNull { it.number == number }

    // Passages cited by at least one sentence, in the order of the passage list.
    val citedPassages: List<PaperCardPassage>
        get() {
            // Passage numbers cited anywhere; duplicates collapse, and numbers with no matching
            // passage are ignored.
            val cited = fields.values.flatten().flatMap { it.passages }.toSet()
            return passages.filter { it.number in cited }
        }

    // Cited passages whose text is not blank.
    val quotedPassages: List<PaperCardPassage>
        get() = citedPassages.filter { it.text.isNotBlank() }
}
