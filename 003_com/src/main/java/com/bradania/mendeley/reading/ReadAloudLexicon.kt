package com.bradania.mendeley.reading

/**
 * Katakana readings for Latin acronyms in Japanese text that is read aloud.
 * Known acronyms get a fixed reading; other short ALL-CAPS words are spelled out
 * with Japanese letter names.
 */
object ReadAloudLexicon {

    /**
     * Replaces the acronyms in [text] with their spoken readings. Words that are not
     * acronyms, Roman numerals and heads of hyphenated Latin compounds stay as written.
     */
    fun japanese(text: String): String {
        // Every key in words contains an uppercase letter, so text with no A–Z has nothing to
        // replace and is returned unchanged.
        if (text.none { it in 'A'..'Z' }) return text       // fast path: nothing ALL CAPS
        val out = StringBuilder(text.length + 16)
        var i = 0
        while (i < text.length) {
            // Digits, kana and full-width Latin letters are not Latin letters here, so they are
            // copied one character at a time.
            if (!isLatinLetter(text[i])) { out.append(text[i]); i++; continue }
            var j = i
            // A run takes both cases, so a mixed-case key like mRNA or LaTeX is looked up whole
            // rather than split.
            while (j < text.length && isLatinLetter(text[j])) j++
            val word = text.substring(i, j)
            val reading = reading(word)
            // The compound check runs only for replaceable words, so `AGI-driven` stays as
            // written.
            if (reading != null && !inLatinCompound(text, j)) {
                out.append(reading)
                // Drop the hyphen between a replaced acronym and a following digit (`SARS-2`).
                // Only when a digit follows — `NASA-X` keeps its hyphen.
                if (j + 1 < text.length && text[j] in HYPHENS && text[j + 1].isDigit()) j++
            } else {
                out.append(word)
            }
            // When the hyphen was dropped, j is already past it, so `SARS-2` becomes サーズ2.
            i = j
        }
        return out.toString()
    }

    /** Spoken reading for [word], or null if it should stay as written. */
    internal fun reading(word: String): String? {
        // The dictionary is checked before the length and case rules, so mixed-case keys and
        // UNESCO still get their fixed reading.
        words[word]?.let { return it }
        if (word.length !in 2..MAX_ACRONYM) return null
        if (word.any { it !in 'A'..'Z' }) return null       // only ALL-CAPS words are spelled out
        // The length check above keeps this from matching one letter, so XIV stays but IVX is
        // spelled out.
        if (roman.matches(word)) return null                 // Roman numerals up to XXXIX stay as written
        val out = StringBuilder()
        for (c in word) out.append(letters[c] ?: return null) // unspellable → leave as written
        return out.toString()
    }

    private fun isLatinLetter(c: Char): Boolean =
        c in 'A'..'Z' || c in 'a'..'z'

    /** The word is followed by a hyphen and a lowercase letter (`AGI-driven`): it's the head
     *  of a Latin compound, not an acronym — leave it as written. */
    private fun inLatinCompound(text: String, end: Int): Boolean =
        end + 1 < text.length && text[end] in HYPHENS &&
            (text[end + 1] in 'a'..'z')

    // Roman numerals (I to XXXIX) that would otherwise be spelled out letter by letter.
    private val roman = Regex("^X{0,3}(IX|IV|V?I{0,3})$")

    // Hyphen-like characters that join the parts of a Latin compound.
    private const val HYPHENS = "-\u2010\u2011\u2013\u2212"
    /**
     * A capitalised word longer than 8 letters stays as written.
     */
    private const val MAX_ACRONYM = 8

    // Letter names in katakana, the way a Japanese speaker spells them out.
    private val letters = mapOf(
        'A' to "エー", 'B' to "ビー", 'C' to "シー", 'D' to "ディー", 'E' to "イー",
        'F' to "エフ", 'G' to "ジー", 'H' to "エイチ", 'I' to "アイ", 'J' to "ジェー",
        'K' to "ケー", 'L' to "エル", 'M' to "エム", 'N' to "エヌ", 'O' to "オー",
        'P' to "ピー", 'Q' to "キュー", 'R' to "アール", 'S' to "エス", 'T' to "ティー",
        'U' to "ユー", 'V' to "ブイ", 'W' to "ダブリュー", 'X' to "エックス",
        'Y' to "ワイ", 'Z' to "ゼット",
    )

    // Fixed readings for known acronyms.
    private val words = mapOf(
        "NASA" to "ナサ",
        "JAXA" to "ジャクサ",
        "UNESCO" to "ユネスコ",
        "UNICEF" to "ユニセフ",
        "NATO" to "ナトー",
        "OPEC" to "オペック",
        "AIDS" to "エイズ",
        "SARS" to "サーズ",
        "MERS" to "マーズ",
        "JPEG" to "ジェーペグ",
        "BERT" to "バート",
        "LaTeX" to "ラテフ",
        "IEEE" to "アイトリプルイー",
        "RAM" to "ラム",
        "ROM" to "ロム",
        "mRNA" to "エムアールエヌエー",
        "tRNA" to "ティーアールエヌエー",
        "IoT" to "アイオーティー",
        "SDGs" to "エスディージーズ",
    )
}
