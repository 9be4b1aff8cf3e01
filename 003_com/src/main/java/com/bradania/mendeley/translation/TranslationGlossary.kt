package com.bradania.mendeley.translation

/** A reading glossary: one `term = meaning` per line, capped to keep it short. */
object TranslationGlossary {
    /** Most lines a glossary may hold in total, user-written and fixed together. */
    const val LINE_LIMIT = 40

    /**
     * The glossary with each line trimmed, kept only when it contains an `=`,
     * and capped at [LINE_LIMIT] lines; null when nothing is left.
     */
    fun trimmed(text: String?): String? {
        // A null text stays null through the chain, so it yields null rather than an empty
        // glossary.
        val lines = text?.let(TranslationText::lines)
            ?.map(TranslationText::trimmedSpaces)
            ?.filter { it.contains("=") }
            ?.take(LINE_LIMIT)
        return if (lines.isNullOrEmpty()) null else lines.joinToString("\n")
    }

    /**
     * A glossary's pairs, in order. A line holds at most one pair, cut at the
     * FIRST `=`, with trimmed sides; a line without one - or with an empty side -
     * holds none. [trimmed] keeps whatever contains an `=`, so a glossary line may
     * be not a pair at all: it is dropped, not read as a corrupted pair.
     */
    fun pairs(glossary: String?): List<Pair<String, String>> =
        glossary?.let(TranslationText::lines).orEmpty().mapNotNull { line ->
            val cut = firstEquals(line)
            // A cut at 0 or at the last char leaves an empty side, which line 33 rejects.
            if (cut < 0) return@mapNotNull null
            val term = TranslationText.trimmedSpaces(line.substring(0, cut))
            val meaning = TranslationText.trimmedSpaces(line.substring(cut + 1))
            if (term.isEmpty() || meaning.isEmpty()) null else term to meaning
        }

    /** The char-index of the line's first `=`, or -1 when it has none. */
    private fun firstEquals(line: String): Int {
        // This is a fast path: a line with no `=` char cannot hold a standalone `=` grapheme.
        if ('=' !in line) return -1
        var offset = 0
        // Scanning by grapheme, not by char, skips an `=` that belongs to a larger cluster, such
        // as one carrying a combining mark. The offset still advances in chars, so it can be
        // passed to substring.
        TranslationText.graphemes(line).forEach { g ->
            if (g == "=") return offset
            offset += g.length
        }
        return -1
    }

    /**
     * The glossary to hand on: the fixed renderings of the labels the texts use
     * first, then the user's validated pairs whose term is not itself a label,
     * capped at [LINE_LIMIT] lines; null when nothing is left.
     */
    fun prepared(
        text: String?,
        language: TranslationTargetLanguage,
        texts: List<String>,
    ): String? {
        val fixed = fixedLines(language, texts)
        // User pairs whose term folds to a label are dropped, so the fixed rendering is never
        // contradicted. Because variantKey strips a plural s, "Lemmas" is dropped as well.
        val labels = LABELS.map { it.lowercase() }.toSet()
        // The fixed lines come first, so the cap trims user pairs before any label rendering.
        val lines = (
            fixed.map { (a, b) -> "$a = $b" } +
                pairs(validated(trimmed(text), language))
                    .filterNot { (term, _) -> variantKey(term) in labels }
                    .map { (term, value) -> "$term = $value" }
            ).take(LINE_LIMIT)
        return if (lines.isEmpty()) null else lines.joinToString("\n")
    }

    /**
     * The glossary with only the pairs [keeps] accepts, trailing glosses
     * stripped from the translations, and no term or translation repeated
     * under [variantKey]; null when nothing is left.
     */
    fun validated(
        glossary: String?,
        language: TranslationTargetLanguage,
    ): String? {
        val terms = mutableSetOf<String>()
        val translations = mutableSetOf<String>()
        val lines = pairs(glossary).mapNotNull { (term, candidate) ->
            val translation = strippedOfGloss(candidate) ?: return@mapNotNull null
            if (!keeps(term, translation, language)) return@mapNotNull null
            val key = variantKey(term)
            val rendering = variantKey(translation)
            // Both sets are filled as pairs pass, so the first pair wins. A later pair with the
            // same term key, or with a translation already used by another term, is dropped. A
            // term whose key is empty, with no letters or digits, is dropped too.
            if (key.isEmpty() || !terms.add(key) || !translations.add(rendering)) {
                return@mapNotNull null
            }
            "$term = $translation"
        }
        return if (lines.isEmpty()) null else lines.joinToString("\n")
    }

    /** A term naming several concepts: joined by and / or / &, or listed with commas or semicolons. */
    private val SEVERAL_CONCEPTS = Regex(
        pattern = "[\\t\\n\\f\\r\\p{Z}](?:and|or|&)[\\t\\n\\f\\r\\p{Z}]|[,;]",
        option = RegexOption.IGNORE_CASE,
    )

    /**
     * A glossary pair survives only if its term has at least three units, names one concept, and
     * its translation shows no leaked script or forbidden hanzi; a translation equal to its term
     * is kept only for acronyms and codes.
     */
    fun keeps(
        term: String,
        translation: String,
        language: TranslationTargetLanguage,
    ): Boolean {
        if (TranslationText.count(term) < 3 || translation.isEmpty()) return false
        if (SEVERAL_CONCEPTS.containsMatchIn(term)) return false
        if (TranslationChecks.scriptLeaks(translation, language.script, term)
                .isNotEmpty()
        ) return false
        val forbidden = TranslationChecks.forbiddenHanzi(language.forbiddenHanzi)
        if (forbidden.isNotEmpty() && translation.codePoints().anyMatch { it in forbidden }) return false
        // Words are collapsed and case is folded on both sides, so "Hilbert  Space" and "hilbert
        // space" count as the same form.
        val folded = TranslationText.lowercasedPerScalar(collapsed(term))
        val sameForm = folded == TranslationText.lowercasedPerScalar(collapsed(translation))
        val acronym = TranslationText.graphemes(term).any { char ->
            val scalar = char.codePointAt(0)
            // A rendering identical to its term is kept only for acronyms and
            // codes, which hold an uppercase letter or a digit.
            Character.isUpperCase(scalar) || TranslationText.isNumeric(scalar)
        }
        return !sameForm || acronym
    }

    /** Cut a TRAILING parenthetical gloss, or null when the gloss holds letters beyond the Latin blocks. */
    private val GLOSS = Regex("[\\t\\n\\f\\r\\p{Z}]*[（(]([^（）()]*)[）)][\\t\\n\\f\\r\\p{Z}]*$")
    fun strippedOfGloss(translation: String): String? {
        // A translation with no trailing parenthesis is kept as is, trimmed.
        val match = GLOSS.find(translation) ?: return TranslationText.trimmedSpaces(translation)
        val inner = match.groupValues[1]
        // The gloss is cut only when every letter inside it lies below U+0250, which covers Latin
        // through Latin Extended-B. Digits and punctuation always pass. For example, "定理
        // (theorem)" gives "定理", but a gloss holding kana makes the whole pair be rejected.
        return if (inner.codePoints().allMatch { !Character.isAlphabetic(it) || it < 0x0250 }) {
            TranslationText.trimmedSpaces(translation.substring(0, match.range.first))
        } else {
            null
        }
    }

    /** The letters and digits a term folds to, a trailing plural -s dropped, for variant comparison. */
    fun variantKey(term: String): String {
        val lower = TranslationText.lowercasedPerScalar(term)
        val folded = buildString {
            lower.codePoints().forEach { cp ->
                if (TranslationText.isAlphabetic(cp) || TranslationText.isNumeric(cp)) {
                    appendCodePoint(cp)
                }
            }
        }
        // The length check stops short keys from losing their s. For example, "axioms" folds to
        // "axiom", while "bus" and "class" stay whole, being under five units.
        return if (TranslationText.count(folded) > 4 && folded.endsWith("s")) {
            folded.dropLast(1)
        } else {
            folded
        }
    }

    /** The term's words joined by single spaces. */
    private fun collapsed(text: String): String =
        TranslationText.words(text).joinToString(" ")

    /** The theorem-like labels, in their fixed order. */
    val LABELS = listOf(
        "Theorem", "Lemma", "Corollary", "Proposition", "Definition",
        "Proof", "Example", "Remark", "Assumption",
    )

    /** Each language's fixed renderings of [LABELS], in the same order, by language code. */
    val RENDERINGS_BY_CODE: Map<String, List<String>> = mapOf(
        "ja" to listOf("定理", "補題", "系", "命題", "定義", "証明", "例", "注意", "仮定"),
        "zh-Hans" to listOf("定理", "引理", "推论", "命题", "定义", "证明", "例", "注", "假设"),
        "zh-Hant" to listOf("定理", "引理", "推論", "命題", "定義", "證明", "例", "註", "假設"),
        "ko" to listOf("정리", "보조정리", "따름정리", "명제", "정의", "증명", "예", "참고", "가정"),
        "de" to listOf("Satz", "Lemma", "Korollar", "Proposition", "Definition", "Beweis", "Beispiel", "Bemerkung", "Annahme"),
        "fr" to listOf("Théorème", "Lemme", "Corollaire", "Proposition", "Définition", "Démonstration", "Exemple", "Remarque", "Hypothèse"),
        "es" to listOf("Teorema", "Lema", "Corolario", "Proposición", "Definición", "Demostración", "Ejemplo", "Observación", "Supuesto"),
        "it" to listOf("Teorema", "Lemma", "Corollario", "Proposizione", "Definizione", "Dimostrazione", "Esempio", "Osservazione", "Ipotesi"),
        "pt-BR" to listOf("Teorema", "Lema", "Corolário", "Proposição", "Definição", "Demonstração", "Exemplo", "Observação", "Hipótese"),
        "nl" to listOf("Stelling", "Lemma", "Gevolg", "Propositie", "Definitie", "Bewijs", "Voorbeeld", "Opmerking", "Aanname"),
        "da" to listOf("Sætning", "Lemma", "Korollar", "Proposition", "Definition", "Bevis", "Eksempel", "Bemærkning", "Antagelse"),
        "nb" to listOf("Teorem", "Lemma", "Korollar", "Proposisjon", "Definisjon", "Bevis", "Eksempel", "Merknad", "Antakelse"),
        "sv" to listOf("Sats", "Lemma", "Korollarium", "Proposition", "Definition", "Bevis", "Exempel", "Anmärkning", "Antagande"),
        "pl" to listOf("Twierdzenie", "Lemat", "Wniosek", "Stwierdzenie", "Definicja", "Dowód", "Przykład", "Uwaga", "Założenie"),
        "ru" to listOf("Теорема", "Лемма", "Следствие", "Предложение", "Определение", "Доказательство", "Пример", "Замечание", "Предположение"),
        "tr" to listOf("Teorem", "Lemma", "Sonuç", "Önerme", "Tanım", "İspat", "Örnek", "Not", "Varsayım"),
        "ar" to listOf("مبرهنة", "توطئة", "نتيجة", "قضية", "تعريف", "برهان", "مثال", "ملاحظة", "افتراض"),
        "hi" to listOf("प्रमेय", "लेम्मा", "उपप्रमेय", "प्रस्ताव", "परिभाषा", "प्रमाण", "उदाहरण", "टिप्पणी", "मान्यता"),
        "id" to listOf("Teorema", "Lema", "Akibat", "Proposisi", "Definisi", "Bukti", "Contoh", "Catatan", "Asumsi"),
        "vi" to listOf("Định lý", "Bổ đề", "Hệ quả", "Mệnh đề", "Định nghĩa", "Chứng minh", "Ví dụ", "Nhận xét", "Giả thiết"),
        "uk" to listOf("Теорема", "Лема", "Наслідок", "Твердження", "Означення", "Доведення", "Приклад", "Зауваження", "Припущення"),
        "th" to listOf("ทฤษฎีบท", "บทตั้ง", "บทแทรก", "ประพจน์", "บทนิยาม", "การพิสูจน์", "ตัวอย่าง", "หมายเหตุ", "ข้อสมมติ"),
    )

    /** Each label paired with its rendering in the language; empty when the language has none. */
    fun fixedRenderings(language: TranslationTargetLanguage): List<Pair<String, String>> =
        RENDERINGS_BY_CODE[language.code]?.let { LABELS.zip(it) } ?: emptyList()

    /** The fixed renderings of the labels the texts actually use. */
    fun fixedLines(
        language: TranslationTargetLanguage,
        texts: List<String>,
    ): List<Pair<String, String>> {
        val fixed = fixedRenderings(language)
        // When the language has no renderings, or there are no texts, the result is empty and no
        // regex is run.
        if (fixed.isEmpty() || texts.isEmpty()) return emptyList()
        val page = texts.joinToString("\n")
        return fixed.filter { (label, _) ->
            // A label counts when no Latin letter precedes it and it is
            // followed, optionally pluralized and after one space, by a digit
            // or by `.` or `:`.
            Regex("(?<![A-Za-z])${label}s?[\\t\\n\\f\\r\\p{Z}]?(?:\\p{Nd}|[.:])").containsMatchIn(page)
        }
    }
}
