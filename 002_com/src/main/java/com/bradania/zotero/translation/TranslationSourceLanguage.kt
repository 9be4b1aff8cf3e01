package com.bradania.zotero.translation

import java.util.Locale

/**
 * Language identification for translation, done on-device and without a model.
 *
 * Detection is two-phase. Scripts decide first — kana versus hangul versus han separates the
 * three CJK orthographies, Ukrainian-only letters separate Ukrainian from Russian, and Hindi,
 * Thai and Arabic are told by their scripts. For text that is mostly Latin it falls back to
 * counting function words, which are the part of a language that no topic can put in.
 *
 * English has to beat the best rival by a margin rather than merely appear, so another language
 * is only named when its function words clearly outnumber the English ones.
 */
object TranslationSourceLanguage {

    /** Paragraphs examined at most. */
    const val MAX_PARAGRAPHS = 48

    /** Characters taken from the start of each sampled paragraph. */
    const val HEAD_CHARACTERS = 240

    /** Share of non-Latin letters at which the script decides the language. */
    private const val SCRIPT_SHARE = 0.25

    /** Kana as a share of kana and han at which a CJK text is Japanese. */
    private const val KANA_SHARE = 0.05

    /** Share of Ukrainian-only letters among the Cyrillic at which a text is Ukrainian. */
    private const val UKRAINIAN_SHARE = 0.005

    /** Factor by which the best other language must outscore English before it is believed. */
    private const val OVER_ENGLISH = 1.5

    /** Fewest function-word hits that count as evidence. */
    private const val MIN_EVIDENCE = 3

    /** Below this there is nothing worth classifying. */
    const val MINIMUM_CHARACTERS = 40

    /** True when `code` names English, whatever region it carries — *en-US* as well as *en*. */
    fun isEnglish(code: String): Boolean = Locale.forLanguageTag(code).language == "en"

    /**
     * True when two language tags name the same language, whatever else they carry.
     *
     * Tags spell the same language differently — *en-US* against *en*, *zh* against *zh-CN* — so
     * they are compared by language rather than as strings.
     *
     * Two tags that both name a script must agree on it: *zh-Hans* is not *zh-Hant*.
     */
    fun sameLanguage(a: String, b: String): Boolean {
        val one = Locale.forLanguageTag(a)
        val other = Locale.forLanguageTag(b)
        // A tag with no language, such as an empty one, never matches anything, not even itself.
        if (one.language.isEmpty() || one.language != other.language) return false
        // A tag without a script matches either script, so zh matches both zh-Hans and zh-Hant.
        if (one.script.isNotEmpty() && other.script.isNotEmpty() && one.script != other.script) {
            return false
        }
        return true
    }

    /**
     * A language's name in the given locale, including the script where the tag names one, or
     * the code itself when Android has no name for it.
     */
    fun displayName(code: String, locale: Locale = Locale.getDefault()): String {
        val language = Locale.forLanguageTag(code)
        // With a script the full name is used so that zh-Hans and zh-Hant read differently;
        // otherwise only the language, leaving out any region.
        val name = if (language.script.isNotEmpty()) {
            language.getDisplayName(locale)
        } else {
            language.getDisplayLanguage(locale)
        }
        // A blank name falls back to the code as given.
        return name.ifBlank { code }
    }

    /** The language of a set of paragraphs, or English when there is nothing to go on. */
    fun detect(paragraphs: List<String>): String = detect(sample(paragraphs).joinToString("\n"), "en")

    fun detect(text: String, fallback: String): String {
        if (text.length < MINIMUM_CHARACTERS) return fallback
        val scripts = Scripts().apply { text.codePoints().forEach { add(it) } }
        // Text of digits, punctuation or unknown scripts has no letters to weigh, so the fallback
        // stands.
        if (scripts.total == 0) return fallback
        // The Ukrainian count is not added here; those letters are already counted once under
        // Cyrillic.
        val nonLatin = scripts.total - scripts.latin
        // A script that fails to settle the language falls through to function words instead of
        // returning the fallback.
        if (nonLatin >= SCRIPT_SHARE * scripts.total) byScript(scripts, text)?.let { return it }
        return byFunctionWords(text) ?: fallback
    }

    /**
     * A sample spread evenly over the non-blank paragraphs rather than their start: at most
     * [MAX_PARAGRAPHS] of them, each cut to [HEAD_CHARACTERS].
     */
    fun sample(paragraphs: List<String>): List<String> {
        val worth = paragraphs.map { it.trim() }.filter { it.isNotEmpty() }
        if (worth.isEmpty()) return emptyList()
        val picked = if (worth.size <= MAX_PARAGRAPHS) worth else {
            (0 until MAX_PARAGRAPHS).map { worth[(it.toLong() * worth.size / MAX_PARAGRAPHS).toInt()] }
        }
        return picked.map { if (it.length > HEAD_CHARACTERS) it.substring(0, HEAD_CHARACTERS) else it }
    }

    private class Scripts {
        var latin = 0
        var kana = 0
        var han = 0
        var hangul = 0
        var cyrillic = 0
        var ukrainian = 0
        var arabic = 0
        var thai = 0
        var devanagari = 0
        /**
         * Ukrainian is left out because its letters are already counted in cyrillic.
         */
        val total get() = latin + kana + han + hangul + cyrillic + arabic + thai + devanagari

        fun add(cp: Int) {
            when {
                // The multiplication and division signs sit among the Latin letters but are not letters.
                cp in 'A'.code..'Z'.code || cp in 'a'.code..'z'.code || cp in 0xC0..0x24F -> {
                    // Latin counts the ASCII letters plus Latin-1 Supplement and Latin Extended-A
                    // and -B.
                    if (cp != 0xD7 && cp != 0xF7) latin++
                }
                else -> when (TranslationChecks.scriptOf(cp)) {
                    "kana" -> kana++
                    "han" -> han++
                    "hangul" -> hangul++
                    "cyrillic" -> {
                        cyrillic++
                        // Є, І, Ї, є, і, ї, Ґ, ґ
                        when (cp) {
                            0x404, 0x406, 0x407, 0x454, 0x456, 0x457, 0x490, 0x491 -> ukrainian++
                        }
                    }
                    "arabic" -> arabic++
                    "thai" -> thai++
                    "devanagari" -> devanagari++
                }
            }
        }
    }

    private fun byScript(s: Scripts, text: String): String? {
        val cjk = s.kana + s.han + s.hangul
        val best = maxOf(cjk, s.cyrillic, s.arabic, s.thai, s.devanagari)
        if (best == 0) return null
        // On a tie between scripts the earliest branch wins: CJK, then Cyrillic, Arabic and Thai,
        // with Devanagari taking whatever is left.
        return when (best) {
            cjk -> when {
                // Hangul that outnumbers both kana and han is Korean. Kana separates Japanese
                // from Chinese — kanji is the same han, so without enough kana the text is Chinese.
                s.hangul >= s.han && s.hangul >= s.kana -> "ko"
                // With 100 han, 5 kana is enough for Japanese. Hangul is tested first, so this
                // branch runs only when hangul trails kana or han.
                s.kana >= KANA_SHARE * (s.kana + s.han) -> "ja"
                else -> chineseScript(text)
            }
            // Cyrillic is Ukrainian where Ukrainian-only letters make up even a small share of it.
            s.cyrillic -> if (s.ukrainian >= UKRAINIAN_SHARE * s.cyrillic) "uk" else "ru"
            s.arabic -> "ar"
            s.thai -> "th"
            else -> "hi"
        }
    }

    /**
     * Simplified unless traditional-only characters outnumber simplified-only ones.
     */
    private fun chineseScript(text: String): String {
        var simplified = 0
        var traditional = 0
        text.codePoints().forEach { cp ->
            if (cp in TranslationChecks.simplifiedOnlyHanzi) simplified++
            else if (cp in TranslationChecks.traditionalOnlyHanzi) traditional++
        }
        // A tie, including no telltale characters at all, gives simplified.
        return if (traditional > simplified) "zh-Hant" else "zh-Hans"
    }

    private fun byFunctionWords(text: String): String? {
        val counts = HashMap<String, Int>()
        // Lower-casing first lets capitalised words at a sentence start match the all-lowercase
        // tables.
        val words = text.lowercase()
        for (match in WORD.findAll(words)) {
            // A word shared by several tables counts once for each of them, so "de" scores for
            // Dutch, Spanish, Portuguese, Danish, Swedish and Norwegian alike.
            for (language in WORDS[match.value] ?: continue) counts[language] = (counts[language] ?: 0) + 1
        }
        val english = counts["en"] ?: 0
        val best = counts.filterKeys { it != "en" }.maxByOrNull { it.value } ?: return null
        // Both bars must hold: with 4 English hits a rival needs at least 6, and with none it
        // still needs 3.
        return best.key.takeIf { best.value >= MIN_EVIDENCE && best.value >= OVER_ENGLISH * english }
    }

    /**
     * Apostrophes stay inside words, so an elided form such as "l'homme" is one token and matches
     * no table.
     */
    private val WORD = Regex("[\\p{L}']+")

    /**
     * Function words of at least two letters that belong to some language other than English,
     * taken from the same table the detector reads, less the words English tables use as well.
     */
    val PROSE_WORDS: Set<String> by lazy {
        // Words only English uses are left out, along with single letters such as "a", "e" and
        // "y".
        WORDS.filterValues { languages -> languages.any { it != "en" } }
            .filterKeys { it.length >= 2 && it !in ENGLISH_TABLE_WORDS }
            .keys
    }

    private val ENGLISH_TABLE_WORDS = setOf(
        "per",
        "et", // with "al", the "et al." of citations
        "al",
    )

    /** Function words by language, indexed by word. */
    private val WORDS: Map<String, List<String>> by lazy {
        // Each list is split on single spaces, so one list must never contain a double space, or
        // an empty word gets indexed.
        val table = mapOf(
            "en" to "the and of to in is that with for as are this by be we was on which from or an at not have has were these their between",
            "de" to "der die das und ist nicht mit von ein eine den dem des auch auf für sich werden wird zu im bei als oder aus dass sind wurde durch nach über zwischen können kann einer eines",
            "fr" to "le la les et des est une un du dans pour pas que qui sur avec par sont nous cette ces au aux ont été plus entre leur ainsi peut être elle il",
            "es" to "el la los las y es en de del un una por para con se que no como su sus más pero son este esta entre al lo también puede ser han",
            "it" to "il la lo gli le e è di del della dei delle degli un una per con che non si sono come anche nel nella più tra questo questa al dal essere può",
            "pt" to "o a os as e é de do da dos das um uma para com que não se por como mais são foi ao em no na nos nas entre pelo pela pode ser também",
            "nl" to "de het een en van is in op dat die niet met zijn voor ook als aan bij om uit door maar naar wordt worden deze dit er kan",
            "pl" to "i w z na się nie jest do to że oraz przez dla jak są od po przy tym tego tych które który która jako lub być może",
            "tr" to "ve bir bu ile için da de olarak olan daha çok gibi ancak ise kadar olduğu arasında üzerinde tarafından sonra göre ya veya değil",
            "id" to "dan yang di dengan untuk dari ini itu pada adalah tidak dalam oleh sebagai juga ke atau dapat akan telah karena bahwa serta lebih",
            "vi" to "và của là có trong các được cho với này những một không đã để từ như khi về người bị đến theo tại hoặc nhưng",
            "da" to "og er det at en et til af på med for den de som ikke kan har var fra vil ved eller også der bliver blev skal mellem under hvor kun",
            "sv" to "och är det att en ett till av på med för den de som inte kan har var från vid eller också blir ska mellan under denna detta vi där bara",
            "nb" to "og er det at en et til av på med for den de som ikke kan har var fra vil ved eller også blir ble skal mellom under denne dette vi hvor bare",
        )
        val index = HashMap<String, MutableList<String>>()
        for ((language, words) in table) {
            // A word in several lists collects every language, in the order they appear in the
            // table.
            for (word in words.split(" ")) index.getOrPut(word) { mutableListOf() }.add(language)
        }
        index
    }
}
