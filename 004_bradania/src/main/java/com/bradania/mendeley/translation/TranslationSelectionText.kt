/*
 * Prepares a selection for translation requests and supports reassembling the results. Text
 * travels as a Chunk whose maskedText holds formula placeholders. chunks splits that text into
 * paragraphs and then into parts no longer than the limit, preferring sentence ends, and
 * renumbered gives each part its own placeholder numbering with the matching masks and their
 * selection-wide indices. halves and pieces reuse chunks with smaller limits to divide a chunk
 * that is still too big, either in half or in proportion to a token count. joiner picks the
 * separator placed between translated chunks.
 */
package com.bradania.mendeley.translation

import com.bradania.zotero.translation.TranslationInlineMath
import com.bradania.zotero.translation.TranslationTargetLanguage

/**
 * Splits selected text into the chunks a translation request sends, and joins their translations
 * back into one flow of text.
 */
object TranslationSelectionText {
    /**
     * One chunk of a selection. [masks] carries the formulas the piece contained, parked behind
     * placeholders — see [TranslationInlineMath]. [maskIndices] maps each mask to its formula's
     * number in the whole selection.
     *
     * [maskedText] is the request payload from which [text] is derived; it is kept so a chunk can be
     * split again, every marker moving with the words it sits between.
     */
    data class Chunk(
        val text: String,
        val maskedText: String,
        val masks: List<String>,
        val maskIndices: List<Int>,
        val hadFormulas: Boolean,
    ) {
        /** The chunk carries parked formulas. */
        val isMasked: Boolean
            get() = masks.isNotEmpty()

        /**
         * With no explicit indices, each mask maps to its own position in this chunk.
         */
        companion object {
            /** A piece with no formulas: the request payload is its whole text. */
            fun plain(text: String, hadFormulas: Boolean = false): Chunk =
                Chunk(text, text, emptyList(), emptyList(), hadFormulas)

            /** A chunk derived from [maskedText] with [masks] parked; [maskIndices] defaults to each mask's own position. */
            fun masked(
                maskedText: String,
                masks: List<String>,
                maskIndices: List<Int>? = null,
                hadFormulas: Boolean = false,
            ): Chunk = Chunk(
                text = TranslationInlineMath.restore(maskedText, masks).text,
                maskedText = maskedText,
                masks = masks,
                maskIndices = maskIndices ?: masks.indices.toList(),
                hadFormulas = hadFormulas,
            )
        }
    }

    /**
     * The default number of characters one chunk may hold.
     */
    const val MAXIMUM_CHUNK_CHARACTERS = 1200

    /**
     * Only a double newline splits paragraphs; a single newline stays inside one.
     */
    private const val PARAGRAPH_BREAK = "\n\n"

    /** The text a raw selection sends: normalized as every model input is; empty when nothing is left. */
    fun sourceText(raw: String): String = TranslationModelInput.plain(raw)

    /**
     * A plain string is wrapped as a chunk with no masks, so all of its parts come back plain.
     */
    fun chunks(text: String, limit: Int = MAXIMUM_CHUNK_CHARACTERS): List<Chunk> =
        chunks(Chunk.plain(text), limit)

    /**
     * Splits a selection piece into the chunks one request translates. The piece is first cut into
     * paragraphs at blank lines — a chunk never spans two paragraphs — and a paragraph longer than
     * [limit] is cut at the last sentence end inside the window, falling back to the last whitespace,
     * then to a hard cut. [SENTENCE_END] takes ". ! ?" with optional closing quotes, whitespace and an
     * upper-case letter, quote, bracket or digit after it; the CJK full stops 。．！？ end a sentence
     * unconditionally.
     */
    fun chunks(piece: Chunk, limit: Int = MAXIMUM_CHUNK_CHARACTERS): List<Chunk> {
        // A limit of zero or less is raised to 1, so every loop step makes progress.
        val bound = limit.coerceAtLeast(1)
        val out = ArrayList<Chunk>()
        // Paragraphs are split from the masked text, so markers travel with their words.
        for (p in paragraphs(piece.maskedText)) {
            // remaining is always a trimmed paragraph tail, and each pass peels one head off its
            // front.
            var remaining = p
            while (remaining.length > bound) {
                // cutPoint looks only within the first bound characters, so a head never exceeds
                // the limit.
                val cut = cutPoint(remaining, bound)
                val head = TranslationText.trimmed(remaining.substring(0, cut))
                val tail = TranslationText.trimmed(remaining.substring(cut))
                // Without this break an empty head or tail would repeat the same cut forever.
                if (head.isEmpty() || tail.isEmpty()) break // no usable cut: emit the rest whole
                out += renumbered(head, piece)
                remaining = tail
            }
            // This emits the last part, or a paragraph already within the limit; after a failed
            // cut, this part can exceed the limit.
            if (remaining.isNotEmpty()) out += renumbered(remaining, piece)
        }
        return out
    }

    /**
     * The chunk cut into two around the middle of its masked text, or null when it cannot divide.
     */
    fun halves(chunk: Chunk): List<Chunk>? {
        // Lengths are measured on maskedText, where each formula counts as its short marker rather
        // than its full text.
        val length = chunk.maskedText.length
        if (length <= 1) return null
        // A limit just over half forces at least one cut: a length of 9 gives a limit of 5, and
        // fewer than two chunks means no division.
        return chunks(chunk, length / 2 + 1).takeIf { it.size >= 2 }
    }

    /**
     * The joiner between two translated chunks: none for Japanese and the Chinese-script targets,
     * whose text reads without spaces, and a single space for every other script.
     */
    fun joiner(script: TranslationTargetLanguage.Script): String = when (script) {
        // These scripts join chunks with no space, so a joined translation reads as one run.
        TranslationTargetLanguage.Script.JPAN,
        TranslationTargetLanguage.Script.HANS,
        TranslationTargetLanguage.Script.HANT -> ""
        // Because this when has no else branch, a new Script value will not compile until it is
        // given a joiner here.
        TranslationTargetLanguage.Script.HANG,
        TranslationTargetLanguage.Script.LATN,
        TranslationTargetLanguage.Script.CYRL,
        TranslationTargetLanguage.Script.ARAB,
        TranslationTargetLanguage.Script.DEVA,
        TranslationTargetLanguage.Script.THAI -> " "
    }

    /** The text split at blank lines, each paragraph trimmed, empty ones dropped. */
    private fun paragraphs(text: String): List<String> =
        text.split(PARAGRAPH_BREAK).map(TranslationText::trimmed).filter { it.isNotEmpty() }

    /**
     * The cut index for a paragraph longer than the window: the end of the last sentence inside
     * the window first, then the last whitespace, then a hard cut at the window's edge.
     */
    private fun cutPoint(text: String, limit: Int): Int {
        // A window past the text end would make region() throw; clamping keeps it inside.
        val window = limit.coerceAtMost(text.length)
        // region limits matching to the window. With the default opaque bounds, the lookahead
        // cannot see past the window either. Example: "One. Two. Three" with limit 10 matches only
        // after "One. ", cutting at 5, because the 'T' that would confirm the second stop sits at
        // index 10, outside the window.
        val matcher = SENTENCE_END.toPattern().matcher(text)
        matcher.region(0, window)
        var sentenceCut = -1
        // A match at index 0 is skipped, since cutting there would leave an empty head; only the
        // last qualifying match inside the window counts.
        while (matcher.find()) if (matcher.start() > 0) sentenceCut = matcher.end()
        // The sentence cut falls after the trailing whitespace, so the head keeps its closing
        // punctuation and the tail starts at the next sentence.
        if (sentenceCut >= 0) return sentenceCut
        var space = -1
        var index = window
        // The scan walks back from the window's edge to the nearest whitespace and cuts before it;
        // trimming the tail then drops that space.
        while (index > 0) {
            // Stepping back by whole code points keeps a surrogate pair from being split.
            val cp = text.codePointBefore(index)
            index -= Character.charCount(cp)
            if (TranslationText.isWhitespaceOrNewline(cp)) {
                space = index
                break
            }
        }
        // Whitespace at index 0 is not used, since that cut would leave an empty head.
        if (space > 0) return space
        // Never cut inside a marker: a hard cut that would split one moves back to the marker's start.
        var cut = window
        // Example: in "a⟦12⟧b" with a cut at 3, ⟦ is found at 1 and ⟧ at 4, so the cut moves back
        // to 1 and the whole marker goes into the tail.
        val open = text.lastIndexOf('⟦', cut - 1)
        if (open >= 0) {
            val close = text.indexOf('⟧', open)
            // The marker moves back only when it straddles the window edge and does not start the
            // text; cutting at 0 would give an empty head and end the loop.
            if (close >= 0 && close + 1 > cut && open > 0) cut = open
        }
        return cut
    }

    private val SENTENCE_END =
        Regex("""[.!?]["'”’)\]]*[\t\n\f\r\p{Z}]+(?=[\p{Lu}"“‘'(\[0-9])|[。．！？]""")

    /**
     * A formula placeholder: the formula's number, one or two digits, between ⟦ and ⟧.
     */
    private val MARKER = Regex("""⟦(\p{Nd}{1,2})⟧""")

    /**
     * [masked] as a chunk of [piece]: its markers are renumbered from 1 in order of appearance, and
     * the masks and indices they name follow them. When a marker names no mask of [piece], or the
     * piece's indices do not match its masks, the result is a plain chunk.
     */
    private fun renumbered(masked: String, piece: Chunk): Chunk {
        // A piece without masks passes its text through as a plain chunk.
        if (!piece.isMasked) return Chunk.plain(masked, piece.hadFormulas)
        // Markers are collected in order of appearance, and that order fixes the new numbering.
        val markers = MARKER.findAll(masked).toList()
        // Digits that do not parse as an ASCII integer are dropped here, while the marker still
        // counts toward renumbering.
        val numbers = markers.mapNotNull { TranslationText.asciiInt(it.groupValues[1]) }
        // A marker naming a mask outside 1..masks.size, or indices out of step with masks, makes
        // remapping impossible, so the text goes out plain.
        val consistent = numbers.all { it in 1..piece.masks.size } && piece.maskIndices.size == piece.masks.size
        if (!consistent) return Chunk.plain(masked, piece.hadFormulas)
        val renumbered = StringBuilder(masked)
        // Replace from the tail so earlier ranges stay valid.
        for ((position, mark) in markers.withIndex().reversed())
            // Marker numbers restart at 1 in each chunk, so markers in a chunk's text always read
            // 1..n in order.
            renumbered.replace(mark.range.first, mark.range.last + 1, TranslationInlineMath.marker(position + 1))
        // A mask named twice in the text is listed twice, once per marker.
        val localMasks = numbers.map { piece.masks[it - 1] }
        // Example: a chunk whose text holds the piece's markers 3 and then 1 gets markers 1 and 2,
        // the masks piece.masks[2] and piece.masks[0], and the matching maskIndices, so each
        // formula still traces to its place in the selection.
        val indices = numbers.map { piece.maskIndices[it - 1] }
        return Chunk.masked(renumbered.toString(), localMasks, indices, piece.hadFormulas)
    }

    /**
     * A rough token estimate: four characters to a token, at least one.
     */
    fun estimatedTokens(text: String): Int = (text.length / 4).coerceAtLeast(1)

    /** The default token budget of one piece. */
    const val PIECE_TOKENS = 350

    /**
     * The pieces [chunk] splits into when [tokens] exceeds [pieceTokens]: the character limit shrinks
     * in the same proportion, and a chunk that yields no pieces comes back whole.
     */
    fun pieces(chunk: Chunk, tokens: Int, pieceTokens: Int = PIECE_TOKENS): List<Chunk> {
        val length = chunk.maskedText.length
        // The token count comes from the caller. A count within budget, or an empty masked text,
        // returns the chunk unchanged.
        if (tokens <= pieceTokens || length <= 0) return listOf(chunk)
        // The limit shrinks in proportion: 1000 masked characters at 700 tokens with 350 per piece
        // gives a limit of 500.
        return chunks(chunk, (length.toDouble() * pieceTokens / tokens).toInt().coerceAtLeast(1))
            .ifEmpty { listOf(chunk) }
    }
}
