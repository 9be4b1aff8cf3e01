/*
 * Turns text into model token ids. words cleans and splits the text, pieces maps each word to
 * vocabulary ids, and encode wraps the result in [CLS] and [SEP] under the length cap. The
 * vocabulary comes only from load, and each token's id is its line index.
 */
package com.bradania.mendeley.similar

import java.io.File
import java.text.Normalizer

/**
 * The uncased BERT tokenizer the MiniLM embedding model was trained with: text is cleaned,
 * lowercased, stripped of accents and split at whitespace, punctuation and CJK characters, and
 * each word is cut into the longest vocabulary pieces, later pieces marked `##`.
 */
class WordPieceTokenizer private constructor(private val vocab: Map<String, Int>) {

    /**
     * The special ids are looked up at construction, so a vocabulary without them fails in load
     * rather than during encode.
     */
    private val cls = id("[CLS]")
    private val sep = id("[SEP]")
    private val unk = id("[UNK]")

    private fun id(token: String): Int = vocab[token] ?: error("vocabulary lacks $token")

    /** The token ids of [text] between `[CLS]` and `[SEP]`, at most [MAX_TOKENS] in all. */
    fun encode(text: String): IntArray {
        val out = ArrayList<Int>()
        out.add(cls)
        loop@ for (word in words(text)) {
            for (piece in pieces(word)) {
                // Stopping at MAX_TOKENS - 1 leaves one slot for [SEP]. With 256, the ids are
                // [CLS], 254 pieces and [SEP], and a word can be cut off partway.
                if (out.size >= MAX_TOKENS - 1) break@loop
                out.add(piece)
            }
        }
        out.add(sep)
        return out.toIntArray()
    }

    /** The words of [text] after cleaning, lowercasing and accent stripping. */
    private fun words(text: String): List<String> {
        val lowered = text.lowercase()
        val stripped = Normalizer.normalize(lowered, Normalizer.Form.NFD)
            .filter { Character.getType(it) != Character.NON_SPACING_MARK.toInt() }
        val words = ArrayList<String>()
        val current = StringBuilder()
        fun flush() {
            if (current.isNotEmpty()) words.add(current.toString())
            current.setLength(0)
        }
        var i = 0
        while (i < stripped.length) {
            val cp = stripped.codePointAt(i)
            i += Character.charCount(cp)
            when {
                cp == 0 || cp == 0xFFFD || (Character.isISOControl(cp) && !Character.isWhitespace(cp)) -> Unit
                Character.isWhitespace(cp) || Character.isSpaceChar(cp) -> flush()
                // A punctuation mark or CJK character becomes a word of its own, so "a,b" gives
                // "a", ",", "b".
                isPunctuation(cp) || isCjk(cp) -> {
                    flush()
                    words.add(String(Character.toChars(cp)))
                }
                else -> current.appendCodePoint(cp)
            }
        }
        flush()
        return words
    }

    /** Greedy longest-match pieces of [word]; `[UNK]` when any part has no piece. */
    private fun pieces(word: String): List<Int> {
        // The limit counts UTF-16 chars, not code points.
        if (word.length > MAX_WORD_CHARS) return listOf(unk)
        val out = ArrayList<Int>()
        var start = 0
        while (start < word.length) {
            var end = word.length
            var found: Int? = null
            // The end shrinks one char at a time from the full remainder, so the longest
            // vocabulary match wins: "playing" gives "play" then "##ing" when both exist.
            while (start < end) {
                val candidate = (if (start > 0) "##" else "") + word.substring(start, end)
                val id = vocab[candidate]
                if (id != null) {
                    found = id
                    break
                }
                end--
            }
            // One unmatched part makes the whole word a single [UNK], and any pieces already found
            // are dropped.
            if (found == null) return listOf(unk)
            out.add(found)
            start = end
        }
        return out
    }

    private fun isPunctuation(cp: Int): Boolean {
        // ASCII symbols count as punctuation, as in BERT, besides the Unicode P* classes.
        if (cp in 33..47 || cp in 58..64 || cp in 91..96 || cp in 123..126) return true
        return when (Character.getType(cp).toByte()) {
            Character.CONNECTOR_PUNCTUATION, Character.DASH_PUNCTUATION, Character.START_PUNCTUATION,
            Character.END_PUNCTUATION, Character.INITIAL_QUOTE_PUNCTUATION, Character.FINAL_QUOTE_PUNCTUATION,
            Character.OTHER_PUNCTUATION -> true
            else -> false
        }
    }

    private fun isCjk(cp: Int): Boolean =
        cp in 0x4E00..0x9FFF || cp in 0x3400..0x4DBF || cp in 0x20000..0x2A6DF || cp in 0x2A700..0x2B73F ||
            cp in 0x2B740..0x2B81F || cp in 0x2B820..0x2CEAF || cp in 0xF900..0xFAFF || cp in 0x2F800..0x2FA1F

    companion object {
        /** The model's sequence limit, `[CLS]` and `[SEP]` included. */
        const val MAX_TOKENS = 256

        /** Longer words are read as `[UNK]`. */
        private const val MAX_WORD_CHARS = 100

        /** Reads `vocab.txt`: one token a line, its id the line number. */
        fun load(file: File): WordPieceTokenizer {
            val vocab = HashMap<String, Int>()
            // putIfAbsent keeps the first line's id when a token repeats, and trimming '\r' lets a
            // CRLF file give the same tokens as an LF one.
            file.useLines { lines -> lines.forEachIndexed { index, line -> vocab.putIfAbsent(line.trimEnd('\r'), index) } }
            return WordPieceTokenizer(vocab)
        }
    }
}
