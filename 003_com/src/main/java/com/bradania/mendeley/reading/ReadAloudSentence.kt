package com.bradania.mendeley.reading

/**
 * One sentence of the body, in reading order.
 *
 * A sentence may span several blocks (a paragraph that continues into the next),
 * which is why its text and its location are kept apart: [spoken] is what the
 * voice says, [spans] is every piece of block text it was drawn from.
 */
data class ReadAloudSentence(
    /** Position in the script, 0-based, across the whole body. */
    val index: Int,
    /**
     * What the voice reads: the source text with citations removed and the
     * spacing before punctuation repaired.
     */
    val spoken: String,
    val spans: List<ReadAloudSpan>,
    /** Index of the paragraph this sentence belongs to. */
    val paragraph: Int,
    /**
     * The language this sentence is actually written in, when that is not the
     * document's own; null otherwise.
     */
    val language: String? = null,
) {
    /**
     * An empty string comes back when there are no spans. cutSentences never emits such a
     * sentence, but a copy could.
     */
    val firstBlockId: String get() = spans.firstOrNull()?.blockId ?: ""
}
