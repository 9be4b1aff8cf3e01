package com.bradania.mendeley.translation

import java.util.Locale

/**
 * Decides what language a paragraph is written in.
 */
internal object TranslationSourceLanguage {

  private const val ENGLISH = "en"

  /** How many paragraphs are looked at, spread over the whole document. */
  const val MAX_PARAGRAPHS = 48

  /** How many characters of each sampled paragraph are kept. */
  const val HEAD_CHARACTERS = 240

  /** Minimum shares for the script-based decisions. */
  private const val SCRIPT_SHARE = 0.25
  private const val KANA_SHARE = 0.05
  private const val UKRAINIAN_SHARE = 0.005

  private const val OVER_ENGLISH = 1.5
  private const val MIN_EVIDENCE = 3

  /** Whether the language of a tag is English, whatever its region. */
  fun isEnglish(code: String): Boolean =
    Locale.forLanguageTag(code).language == ENGLISH

  /** Whether two BCP 47 tags name the same language; scripts only count when both tags give one. */
  fun sameLanguage(a: String, b: String): Boolean {
    val one = Locale.forLanguageTag(a)
    val other = Locale.forLanguageTag(b)
    // An empty language never matches, so two tags that parse to nothing are not the same
    // language.
    return one.language.isNotEmpty() &&
      one.language == other.language &&
      !(one.script.isNotEmpty() && other.script.isNotEmpty() && one.script != other.script)
  }

  /** What a tag is called, for putting in a sentence shown to the reader. */
  fun displayName(code: String, locale: Locale = Locale.getDefault()): String {
    val language = Locale.forLanguageTag(code)
    // A tag with a script is named with it, so zh-Hans and zh-Hant read differently.
    val name = if (language.script.isNotEmpty()) {
      language.getDisplayName(locale)
    } else {
      language.getDisplayLanguage(locale)
    }
    // Falls back to the raw tag when the platform has no name for it.
    return name.ifBlank { code }
  }

  /** A BCP 47 tag for a document, decided from a sample of its paragraphs and falling back to English. */
  fun detect(paragraphs: List<String>): String = detect(sample(paragraphs).joinToString("\n"), "en")

  /** A BCP 47 tag for [text], reverting to [fallback] when the text is too short or gives no evidence. */
  fun detect(text: String, fallback: String): String {
    // Text under 40 characters goes straight to the fallback without any counting.
    if (text.length < MINIMUM_CHARACTERS) return fallback
    return scriptLanguage(text) ?: byFunctionWords(text) ?: fallback
  }

  /** The language the function words point to, English included when it clearly leads; null when undecided. */
  fun functionWordLanguage(text: String): String? {
    val counts = functionWordCounts(text)
    // Other languages are tried first, so English is returned only when none of them qualifies on
    // its own.
    byFunctionWords(counts)?.let { return it }
    val english = counts[ENGLISH] ?: 0
    val best = counts.filterKeys { it != ENGLISH }.values.maxOrNull() ?: 0
    // English wins only with 3 or more hits and 1.5 times the best other language. For example, 3
    // English against 2 French passes. A lone English hit stays undecided.
    return if (english >= MIN_EVIDENCE && english >= OVER_ENGLISH * best) ENGLISH else null
  }

  /**
   * A tag decided from the writing system alone, or null when nothing was counted or the text is
   * mostly in Latin script.
   */
  fun scriptLanguage(text: String): String? = Scripts().apply { text.codePoints().forEach { add(it) } }.let {
    // Returns null when non-Latin letters are under a quarter of all counted letters. For example,
    // 80 Latin out of 100 leaves 20, below 25, so function words decide instead. Digits, spaces
    // and punctuation are never counted.
    if (it.total == 0 || (it.total - it.latin) < SCRIPT_SHARE * it.total) null else byScript(it, text)
  }

  /** A sample spread over the whole document rather than taken from its start, each paragraph cut to [HEAD_CHARACTERS]. */
  fun sample(paragraphs: List<String>): List<String> {
    // Blank paragraphs are dropped before sampling, so they never take one of the 48 slots.
    val worth = paragraphs.map { it.trim() }.filter { it.isNotEmpty() }
    if (worth.isEmpty()) return emptyList()
    // Picks evenly spaced paragraphs across the document. The Long product keeps index times size
    // from overflowing Int. For example, with 100 paragraphs, slot 47 takes paragraph 47 * 100 /
    // 48 = 97.
    val picked = if (worth.size <= MAX_PARAGRAPHS) worth else List(MAX_PARAGRAPHS) { index ->
      worth[(index.toLong() * worth.size / MAX_PARAGRAPHS).toInt()]
    }
    return picked.map { if (it.length > HEAD_CHARACTERS) it.substring(0, HEAD_CHARACTERS) else it }
  }

  private fun byFunctionWords(text: String): String? = byFunctionWords(functionWordCounts(text))

  private fun byFunctionWords(counts: Map<String, Int>): String? {
    val english = counts[ENGLISH] ?: 0
    val best = counts.filterKeys { it != ENGLISH }.maxByOrNull { it.value } ?: return null
    // The leading non-English language needs at least 3 hits and at least 1.5 times the English
    // hits. For example, 6 German against 4 English passes, since 6 >= 6. A tie between languages
    // goes to whichever entry the map yields first.
    return best.takeIf { it.value >= MIN_EVIDENCE && it.value >= OVER_ENGLISH * english }?.key
  }

  private fun functionWordCounts(text: String): Map<String, Int> {
    val counts = HashMap<String, Int>()
    for (word in WORD.findAll(text.lowercase()).map { it.value }) {
      // A word shared by several languages adds one to each of them. So "de" counts for German's
      // rivals and the Romance languages alike.
      WORDS[word]?.forEach { language -> counts[language] = (counts[language] ?: 0) + 1 }
    }
    return counts
  }

  private fun byScript(s: Scripts, text: String): String? {
    val cjk = s.kana + s.han + s.hangul
    // When two script totals are equal, the branches below are matched in order: CJK, Cyrillic,
    // Arabic, Thai. Devanagari is chosen only when it alone is highest.
    val best = maxOf(cjk, s.cyrillic, s.arabic, s.thai, s.devanagari)
    if (best == 0) return null
    return when (best) {
      cjk -> when {
        // Hangul wins ties with Han and kana, so a Korean text with many Hanja still reads as
        // Korean.
        s.hangul >= s.han && s.hangul >= s.kana -> "ko"
        // Kana making up at least KANA_SHARE of the kana and Han together means Japanese.
        s.kana >= KANA_SHARE * (s.kana + s.han) -> "ja"
        else -> chineseScript(text)
      }
      // One Ukrainian-only letter per 200 Cyrillic letters is enough for Ukrainian. For example,
      // 200 Cyrillic letters need just 1.
      s.cyrillic -> if (s.ukrainian >= UKRAINIAN_SHARE * s.cyrillic) "uk" else "ru"
      s.arabic -> "ar"
      s.thai -> "th"
      else -> "hi"
    }
  }

  /** Chooses between Simplified and Traditional Chinese by counting the characters unique to each. */
  private fun chineseScript(text: String): String {
    var simplified = 0
    var traditional = 0
    text.codePoints().forEach {
      when (it) {
        in TranslationChecks.simplifiedOnlyHanzi -> simplified++
        in TranslationChecks.traditionalOnlyHanzi -> traditional++
      }
    }
    // Equal counts, including none at all, give Simplified.
    return if (traditional > simplified) "zh-Hant" else "zh-Hans"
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
     * The ukrainian counter is left out because those letters are already counted in cyrillic.
     */
    val total: Int get() = latin + kana + han + hangul + cyrillic + arabic + thai + devanagari

    fun add(cp: Int) {
      // ASCII letters and Latin-1 Supplement through Latin Extended-B count as Latin, except × and ÷.
      when {
        cp in 0x41..0x5A || cp in 0x61..0x7A || cp in 0xC0..0x24F -> if (cp != 0xD7 && cp != 0xF7) latin++
        else -> when (TranslationChecks.scriptOf(cp)) {
          "arabic" -> arabic++
          "devanagari" -> devanagari++
          "kana" -> kana++
          "hangul" -> hangul++
          "han" -> han++
          "cyrillic" -> {
            cyrillic++
            // Letters unique to Ukrainian among the Cyrillic alphabets.
            when (cp) {
              0x404, 0x406, 0x407, 0x454, 0x456, 0x457, 0x490, 0x491 -> ukrainian++
            }
          }
          "thai" -> thai++
        }
      }
    }
  }

  const val MINIMUM_CHARACTERS = 40

  /** A run of letters and apostrophes. */
  private val WORD = Regex("[\\p{L}']+")

  /** Kept out of [PROSE_WORDS]. */
  private val ENGLISH_TABLE_WORDS = setOf("per", "et", "al")

  /** Function words, at least two letters long, that some language other than English uses. */
  val PROSE_WORDS: Set<String> by lazy {
    // Reading this forces the lazy WORDS table to be built.
    WORDS.filter { (word, languages) ->
      word.length >= 2 && languages.any { it != ENGLISH } && word !in ENGLISH_TABLE_WORDS
    }.keys
  }

  /** Function words mapped to the languages that use them; a word may belong to several. */
  private val WORDS: Map<String, List<String>> by lazy {
    val table = mapOf(
      ENGLISH to "the and of to in is that with for as are this by be we was on which from or an at not have has were these their between",
      "de" to "der die das und ist nicht mit von ein eine den dem des auch auf für sich werden wird zu im bei als oder aus dass sind wurde durch nach über zwischen können kann einer eines",
      "fr" to "le la les et des est une un du dans pour pas que qui sur avec par sont nous cette ces au aux ont été plus entre leur ainsi peut être elle il",
      "es" to "el la los las y es en de del un una por para con se que no como su sus más pero son este esta entre al lo también puede ser han",
      "it" to "il la lo gli le e è di del della dei delle degli un una per con che non si sono come anche nel nella più tra questo questa al dal essere può",
      "pt" to "o a os as e é de do da dos das um uma para com que não se por como mais são foi ao em no na nos nas entre pelo pela pode ser também",
      "nl" to "de het een en van is in op dat die niet met zijn voor ook als aan bij om uit door maar naar wordt worden deze dit er kan",
      "pl" to "i w z na się nie jest do to że oraz przez dla jak są od po przy tym tego tych które który która jako lub być może",
      "tr" to "ve bir bu ile i\u00e7in da de olarak olan daha \u00e7ok gibi ancak ise kadar oldu\u011fu aras\u0131nda \u00fczerinde taraf\u0131ndan sonra g\u00f6re ya veya de\u011fil",
      "id" to "dan yang di dengan untuk dari ini itu pada adalah tidak dalam oleh sebagai juga ke atau dapat akan telah karena bahwa serta lebih",
      "vi" to "và của là có trong các được cho với này những một không đã để từ như khi về người bị đến theo tại hoặc nhưng",
      "da" to "og er det at en et til af på med for den de som ikke kan har var fra vil ved eller også der bliver blev skal mellem under hvor kun",
      "sv" to "och är det att en ett till av på med för den de som inte kan har var från vid eller också blir ska mellan under denna detta vi där bara",
      "nb" to "og er det at en et til av på med for den de som ikke kan har var fra vil ved eller også blir ble skal mellom under denne dette vi hvor bare"
    )
    // A word listed under several languages collects all of them, in table order.
    HashMap<String, MutableList<String>>().apply {
      for ((language, list) in table) {
        for (word in list.split(' ')) {
          getOrPut(word) { ArrayList() }.add(language)
        }
      }
    }
  }
}
