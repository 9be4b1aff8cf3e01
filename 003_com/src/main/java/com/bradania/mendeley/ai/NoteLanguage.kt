package com.bradania.mendeley.ai

import com.bradania.mendeley.translation.TranslationChecks

/**
 * Best-effort language detection for source notes, by writing system first and
 * common Latin-script function words second.
 */
object NoteLanguage {
    private enum class Script { CJK, HANGUL, CYRILLIC, ARABIC, DEVANAGARI, LATIN }

    // Common function words per Latin-script language, in tie-break order.
    private val FUNCTION_WORDS: Map<String, Set<String>> = linkedMapOf(
        "English" to setOf("the", "and", "of", "is", "that", "with", "are", "this", "not", "but", "for", "from", "which", "be"),
        "German" to setOf("der", "die", "das", "und", "ist", "nicht", "mit", "ein", "eine", "zu", "den", "von", "auf", "für", "sich", "auch"),
        "French" to setOf("le", "les", "et", "est", "des", "une", "du", "que", "pour", "dans", "pas", "sur", "qui", "avec", "au"),
        "Spanish" to setOf("el", "los", "las", "y", "es", "que", "por", "para", "una", "con", "se", "del", "como", "más"),
        "Italian" to setOf("il", "di", "che", "è", "per", "non", "una", "con", "sono", "della", "gli", "nel", "anche"),
        "Portuguese" to setOf("os", "e", "é", "que", "para", "não", "uma", "com", "do", "da", "em", "dos", "das", "mais"),
        "Dutch" to setOf("de", "het", "een", "en", "van", "is", "niet", "dat", "op", "voor", "met", "zijn", "ook"),
        "Swedish" to setOf("och", "är", "det", "att", "inte", "av", "till", "med", "som", "på", "för", "om"),
        "Danish" to setOf("og", "er", "det", "at", "ikke", "af", "til", "med", "som", "på", "jeg", "også"),
        "Norwegian Bokmål" to setOf("og", "er", "det", "at", "ikke", "av", "til", "med", "som", "på", "også", "ble"),
        "Polish" to setOf("i", "w", "nie", "się", "na", "jest", "to", "z", "że", "do", "jak", "ale", "przez"),
        "Turkish" to setOf("ve", "bir", "bu", "için", "ile", "değil", "çok", "olarak", "gibi", "daha", "olan"),
        "Indonesian" to setOf("dan", "yang", "di", "ini", "itu", "dengan", "untuk", "tidak", "dari", "dalam", "adalah", "pada"),
    )

    /**
     * The dominant language of [text] in English ("Japanese", "Traditional Chinese",
     * "Simplified Chinese", "Korean", "Russian", "Arabic", "Hindi", or a Latin-script
     * name from the FUNCTION_WORDS lexicon), or null when nothing identifies it.
     * [preferred] breaks Latin-script ties but never overrides another script.
     */
    fun dominant(text: String, preferred: String? = null): String? {
        // Hiragana and katakana share one counter because only their proportion to Han decides
        // Japanese.
        var han = 0
        var kana = 0
        var hangul = 0
        var cyrillic = 0
        var arabic = 0
        var devanagari = 0
        var latin = 0
        // Walk CODE POINTS, not chars — characters outside the BMP would otherwise
        // be split into meaningless surrogate halves.
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            // Advance by the code point's width so a surrogate pair is consumed as one step.
            i += Character.charCount(cp)
            // Only letters count, so digits, punctuation and combining marks never tip the script
            // balance.
            if (!Character.isLetter(cp)) continue
            when (Character.UnicodeScript.of(cp)) {
                Character.UnicodeScript.HAN -> han++
                Character.UnicodeScript.HIRAGANA, Character.UnicodeScript.KATAKANA -> kana++
                Character.UnicodeScript.HANGUL -> hangul++
                Character.UnicodeScript.CYRILLIC -> cyrillic++
                Character.UnicodeScript.ARABIC -> arabic++
                Character.UnicodeScript.DEVANAGARI -> devanagari++
                Character.UnicodeScript.LATIN -> latin++
                else -> Unit
            }
        }
        // CJK and Hangul characters count double against alphabetic letters;
        // on a tie the earlier script wins.
        val weights = mapOf(
            Script.CJK to 2 * (han + kana),
            Script.HANGUL to 2 * hangul,
            Script.CYRILLIC to cyrillic,
            Script.ARABIC to arabic,
            Script.DEVANAGARI to devanagari,
            Script.LATIN to latin,
        )
        // maxByOrNull keeps the first entry with the top value, so ties go to the earlier script
        // in this map's order; null only when the map is empty, which never happens here.
        val (top, weight) = weights.maxByOrNull { it.value } ?: return null
        // A text with no counted letters (empty, digits, punctuation, other scripts) weighs zero
        // everywhere and yields null.
        if (weight == 0) return null
        return when (top) {
            // Japanese when kana make up at least a tenth of the Han and kana characters.
            Script.CJK -> if (kana * 10 >= han + kana) "Japanese" else chinese(text)
            Script.HANGUL -> "Korean"
            Script.CYRILLIC -> "Russian"
            Script.ARABIC -> "Arabic"
            Script.DEVANAGARI -> "Hindi"
            Script.LATIN -> latinLanguage(text, preferred)
        }
    }

    /** Traditional vs simplified from which script's marker set the text matches
     *  more; simplified unless Traditional markers appear and are at least as many. */
    private fun chinese(text: String): String {
        val traditional = TranslationChecks.traditionalOnlyHanzi
        val simplified = TranslationChecks.simplifiedOnlyHanzi
        var t = 0
        var s = 0
        // A character may sit in both marker sets and then counts for each.
        text.codePoints().forEach { cp ->
            if (traditional.contains(cp)) t++
            if (simplified.contains(cp)) s++
        }
        // A tie with markers present favours Traditional; with no Traditional markers at all, even
        // zero Simplified ones, the answer is Simplified.
        return if (t > 0 && t >= s) "Traditional Chinese" else "Simplified Chinese"
    }

    /** The Latin-script language with the most function-word hits (at least two),
     *  [preferred] first among equals; null when none reaches two. */
    private fun latinLanguage(text: String, preferred: String?): String? {
        val lower = text.lowercase()
        // Splitting on any non-letter run drops digits and apostrophes; leading separators produce
        // empty strings, which the filter removes.
        val words = lower.split(Regex("[^\\p{L}]+")).filter { it.isNotEmpty() }
        // Every occurrence counts, so a word repeated five times scores five; words shared by
        // several languages score for each of them.
        val scores = FUNCTION_WORDS.mapValues { (_, list) ->
            words.count { list.contains(it) }
        }
        val best = scores.values.maxOrNull() ?: return null
        // A single hit is too weak to name a language; for example "the cat" scores English 1 and
        // returns null.
        if (best < 2) return null
        val leaders = scores.filterValues { it == best }.keys
        // FUNCTION_WORDS is a linked map, so without a matching preference the first listed leader
        // wins; "som på med" ties Swedish, Danish and Norwegian Bokmål at 3 and gives Swedish.
        return if (preferred != null && leaders.contains(preferred)) preferred else leaders.first()
    }
}
