package com.bradania.mendeley.translation

/**
 * Sentence correspondence between one source passage and its translation: sentences
 * split with their character spans, and the aligned pairs of sentence indices.
 */
data class SentenceLinkMap(
    val sourceSentences: List<IntRange>,
    val targetSentences: List<IntRange>,
    val pairs: List<SentenceAligner.Pair>,
    /** True when the alignment fell back to a single whole-exchange pair (see [paragraph]). */
    val isParagraph: Boolean,
) {
    /**
     * Null when the offset falls in no sentence, or its sentence belongs to no pair; the first
     * matching pair wins.
     */
    fun pairAtSourceOffset(offset: Int): Int? {
        val s = sourceSentences.indexOfFirst { offset in it }
        if (s < 0) return null
        return pairs.indexOfFirst { s in it.source }.takeIf { it >= 0 }
    }

    /**
     * Same lookup as pairAtSourceOffset, but over target sentences and each pair's target indices.
     */
    fun pairAtTargetOffset(offset: Int): Int? {
        val t = targetSentences.indexOfFirst { offset in it }
        if (t < 0) return null
        return pairs.indexOfFirst { t in it.target }.takeIf { it >= 0 }
    }

    /** Covering source span of a pair, from its first sentence's start to its last sentence's end. */
    fun sourceRange(pair: Int): IntRange? =
        pairs.getOrNull(pair)?.source?.let { s ->
            (sourceSentences.getOrNull(s.first) ?: return null).first..
                (sourceSentences.getOrNull(s.last) ?: return null).last
        }

    /**
     * Null when the pair index is out of range or names a sentence past the end of
     * targetSentences.
     */
    fun targetRange(pair: Int): IntRange? =
        pairs.getOrNull(pair)?.target?.let { t ->
            (targetSentences.getOrNull(t.first) ?: return null).first..
                (targetSentences.getOrNull(t.last) ?: return null).last
        }

    companion object {
        /**
         * Split both texts into sentences and align them by weight.
         * [protectedSource]/[protectedTarget] are spans no sentence may split
         * across. Null when either text, or either sentence list, is empty.
         */
        fun make(
            source: String,
            translation: String,
            sourceLanguage: String?,
            targetLanguage: String,
            protectedSource: List<IntRange> = emptyList(),
            protectedTarget: List<IntRange> = emptyList(),
        ): SentenceLinkMap? {
            // Checked before splitting so an empty text never reaches the splitter or the aligner.
            if (source.isEmpty() || translation.isEmpty()) return null
            val srcSentences = SentenceSplitter.sentences(source, sourceLanguage, protectedSource)
            val dstSentences =
                SentenceSplitter.sentences(translation, targetLanguage, protectedTarget)
            if (srcSentences.isEmpty() || dstSentences.isEmpty()) return null
            // Weights are measured on the original strings, so the spans must index into source
            // and translation as given.
            val srcWeights = srcSentences.map { weight(it, source) }
            val dstWeights = dstSentences.map { weight(it, translation) }
            // A Paragraph outcome discards both sentence lists and yields one span per side
            // covering the whole text.
            return when (val aligned = SentenceAligner.align(srcWeights, dstWeights)) {
                is SentenceAligner.Outcome.Sentences ->
                    SentenceLinkMap(srcSentences, dstSentences, aligned.pairs, isParagraph = false)
                SentenceAligner.Outcome.Paragraph ->
                    paragraph(source.length, translation.length)
            }
        }

        /** The whole-exchange fallback used when the alignment gives up on sentences. */
        fun paragraph(sourceLength: Int, targetLength: Int) =
            SentenceLinkMap(
                listOf(0 until sourceLength),
                listOf(0 until targetLength),
                listOf(SentenceAligner.Pair(0..0, 0..0)),
                isParagraph = true,
            )

        /**
         * A sentence's alignment weight: the number of its code points that are
         * neither whitespace nor space characters.
         */
        fun weight(range: IntRange, text: String): Int {
            var n = 0
            var i = range.first
            while (i <= range.last) {
                // Stepping by charCount keeps a surrogate pair counted as one code point; a span
                // ending mid-pair still reads the full pair.
                val cp = Character.codePointAt(text, i)
                // Both checks are needed: no-break spaces are space characters but not whitespace,
                // and control whitespace like tab is the reverse.
                if (!Character.isWhitespace(cp) && !Character.isSpaceChar(cp)) n++
                i += Character.charCount(cp)
            }
            return n
        }

        /**
         * Locate each non-empty piece in the text, in order, as its character
         * range; a piece not found after the previous one is skipped.
         */
        fun ranges(pieces: List<String>, text: String): List<IntRange> {
            var cursor = 0
            val out = ArrayList<IntRange>()
            for (piece in pieces) {
                if (piece.isEmpty()) continue
                // Searching from the cursor keeps ranges in order and non-overlapping, so a
                // repeated piece maps to its next occurrence.
                val at = text.indexOf(piece, cursor)
                if (at >= 0) {
                    out.add(at until at + piece.length)
                    // An unfound piece leaves the cursor unchanged, so later pieces are still
                    // searched from the last match.
                    cursor = at + piece.length
                }
            }
            return out
        }

    }

}
