/*
 * Picks the script each page of an OCR run is read in and carries that choice from page to page.
 * readPage reads a page in the current script, may read it again once in Japanese (from Latin or
 * Chinese) and once more in Chinese (when the kept reading is Japanese), then lets afterCjk send a
 * CJK run back to Latin. The pick methods both return the winning script and overwrite current,
 * and the two flags force a comparison on the first Latin or Chinese page. The companion turns
 * lines into character counts, chooses the starting script from locales and drops pages whose
 * reading looks Chinese.
 */
package com.bradania.zotero.pdf.ocr

import java.util.Locale

/**
 * Decides which script the pages of a document are read as, and revises the
 * choice as pages come in.
 *
 * A page read in one script may be read again in another when its reading
 * leaves doubt: Latin is checked against Japanese, Chinese is checked for
 * kana by reading it as Japanese, and Japanese without kana is checked
 * against Chinese.
 */
class OcrScriptChooser(start: OcrScript) {

    /**
     * Only the pick methods and afterCjk change this, and readPage reads it first, so a switch
     * made on one page sets the script the next page is read in.
     */
    var current: OcrScript = start
        private set

    /** False until a Latin reading has been compared with a Japanese one. */
    private var probed: Boolean = start != OcrScript.LATIN

    /** False until a Chinese reading has been checked for kana. */
    private var checkedForKana: Boolean = start != OcrScript.CHINESE

    /**
     * The settled reading of one page.
     *
     * Deciding can require reading the same page again, so this returns the
     * lines of the reading that was kept — the latest read is not necessarily
     * the one to use.
     */
    suspend fun readPage(read: suspend (OcrScript) -> List<OcrLine>): List<OcrLine> {
        var lines = read(current)
        var reading = reading(lines)

        // Branches on the script the page was first read in; pick and pickAfterKanaCheck may
        // change current inside a branch, which is what lets the check after the when run on the
        // same page.
        when (current) {
            OcrScript.LATIN -> if (wantsJapaneseOpinion(reading)) {
                val japanese = read(OcrScript.JAPANESE)
                val japaneseReading = reading(japanese)
                // Example: a sparse Latin reading of 30 visible characters asks for Japanese; a
                // Japanese reading of 60 visible with 12 CJK has ratio 0.2, at least 0.15, and 12,
                // at least 8, so Japanese is kept and current becomes Japanese.
                if (pick(reading, japaneseReading) == OcrScript.JAPANESE) {
                    lines = japanese
                    reading = japaneseReading
                }
            }

            OcrScript.CHINESE -> if (wantsKanaCheck(reading)) {
                // read again as Japanese to look for kana
                val japanese = read(OcrScript.JAPANESE)
                val japaneseReading = reading(japanese)
                // A switch here comes from hasKana being true, so readsAsChinese is false and the
                // Chinese check below never reads this page a third time.
                if (pickAfterKanaCheck(japaneseReading) == OcrScript.JAPANESE) {
                    lines = japanese
                    reading = japaneseReading
                }
            }

            // no second reading before the Chinese check
            OcrScript.JAPANESE -> Unit
        }

        // many Han characters and no kana in a Japanese reading may be Chinese
        if (wantsChineseOpinion(reading)) {
            // A page that started in Latin can reach this point after switching to Japanese, so
            // one page may be read three times.
            val chinese = read(OcrScript.CHINESE)
            val chineseReading = reading(chinese)
            if (pickChinese(reading, chineseReading) == OcrScript.CHINESE) {
                lines = chinese
                reading = chineseReading
            }
        }

        // Uses the reading that was kept, not the last one made.
        afterCjk(reading)
        return lines
    }

    /**
     * Whether [latin] — the reading in the current script — leaves enough
     * doubt to read the page again in Japanese. Only asked while reading Latin.
     */
    fun wantsJapaneseOpinion(latin: Reading): Boolean {
        // Asked in any other script this never asks for a second read.
        if (current != OcrScript.LATIN) return false
        // The first Latin page is always compared with Japanese, whatever it contains.
        if (!probed) return true
        // An empty reading has mean confidence 0, which the positive test skips, but its 0 visible
        // characters still count as sparse.
        return latin.visibleCharacters < SPARSE_CHARACTERS ||
            (latin.meanConfidence > 0f && latin.meanConfidence < LOW_CONFIDENCE)
    }

    /** Decide from a page read in both scripts, and remember it. */
    fun pick(latin: Reading, japanese: Reading): OcrScript {
        // Set whatever the outcome, so later Latin pages are compared only when sparse or
        // doubtful.
        probed = true
        val japanesePlausible = japanese.cjkRatio >= CJK_MAJORITY &&
            japanese.cjkCharacters >= MIN_CJK_CHARACTERS
        return if (japanesePlausible) {
            current = OcrScript.JAPANESE
            OcrScript.JAPANESE
        } else {
            // Leaves current as Latin.
            OcrScript.LATIN
        }
    }

    /**
     * Whether [japanese] — the reading in Japanese — leaves enough doubt to
     * read the page again in Chinese. Only asked while reading Japanese.
     */
    fun wantsChineseOpinion(japanese: Reading): Boolean =
        current == OcrScript.JAPANESE && japanese.readsAsChinese

    /** Decide from a page read in both Japanese and Chinese, and remember it. */
    fun pickChinese(japanese: Reading, chinese: Reading): OcrScript =
        if (chinese.cjkCharacters >= MIN_CJK_CHARACTERS &&
            chinese.confidentCharacters >= japanese.confidentCharacters
        ) {
            // Ties go to Chinese: with confident characters of 18.0 in both readings and at least
            // 8 CJK characters, Chinese is chosen.
            current = OcrScript.CHINESE
            // a Chinese choice made against Japanese counts as checked for kana
            checkedForKana = true
            OcrScript.CHINESE
        } else {
            OcrScript.JAPANESE
        }

    /**
     * Whether [chinese] — the reading in Chinese — leaves enough doubt to
     * read the page again in Japanese, looking for kana.
     */
    fun wantsKanaCheck(chinese: Reading): Boolean {
        // Sparsity here is judged on CJK characters, not on all visible ones.
        if (current != OcrScript.CHINESE) return false
        // The first Chinese page, unless the run already chose Chinese over Japanese, is always
        // read again to look for kana.
        if (!checkedForKana) return true
        return chinese.cjkCharacters < SPARSE_CHARACTERS ||
            (chinese.meanConfidence > 0f && chinese.meanConfidence < CJK_LOW_CONFIDENCE)
    }

    /**
     * The Japanese reading of a page that was read as Chinese. Kana switch
     * the run to Japanese; without them it stays Chinese.
     */
    fun pickAfterKanaCheck(japanese: Reading): OcrScript {
        // Set before deciding, so later Chinese pages are checked only when sparse or doubtful.
        checkedForKana = true
        return if (japanese.hasKana) {
            current = OcrScript.JAPANESE
            OcrScript.JAPANESE
        } else {
            OcrScript.CHINESE
        }
    }

    /**
     * Returns a CJK run to Latin after a page with plenty of visible
     * characters and no CJK character among them.
     */
    fun afterCjk(reading: Reading) {
        if (current == OcrScript.LATIN) return
        // Example: 80 visible characters and no CJK character send the run back to Latin; 79 keep
        // it where it is.
        if (reading.visibleCharacters >= LATIN_PAGE_CHARACTERS && reading.cjkCharacters == 0) {
            current = OcrScript.LATIN
            // Marks the Japanese comparison as done, so the next Latin pages are not forced into
            // it.
            probed = true
        }
    }

    /**
     * Character counts of one reading of a page.
     *
     * @property kanaCharacters kana among the visible characters
     * @property confidentCharacters characters weighted by their line's
     *   confidence, so that comparing two readings of the same page is
     *   comparing evidence
     */
    data class Reading(
        val visibleCharacters: Int,
        val cjkCharacters: Int,
        val meanConfidence: Float,
        val kanaCharacters: Int = 0,
        val confidentCharacters: Double = 0.0,
    ) {
        /**
         * A page with no visible characters gives 0.0 rather than dividing by zero.
         */
        val cjkRatio: Double
            get() = if (visibleCharacters == 0) 0.0 else cjkCharacters.toDouble() / visibleCharacters

        /**
         * Whether there are at least [MIN_KANA] kana and they make up at least
         * [KANA_SHARE] of the CJK characters.
         */
        val hasKana: Boolean
            get() = kanaCharacters >= MIN_KANA && kanaCharacters >= cjkCharacters * KANA_SHARE

        /** Many CJK characters and no kana. */
        val readsAsChinese: Boolean
            get() = cjkCharacters >= CHINESE_CJK_CHARACTERS && !hasKana
    }

    companion object {
        /** Pages with fewer visible characters than this are too sparse to judge by. */
        const val SPARSE_CHARACTERS = 40

        /** A mean confidence below this counts as doubtful. */
        const val LOW_CONFIDENCE = 0.5f

        /**
         * The share of visible characters that must be CJK for a Japanese
         * reading to be chosen over Latin.
         */
        const val CJK_MAJORITY = 0.15

        /** The fewest CJK characters for a CJK reading to be chosen. */
        const val MIN_CJK_CHARACTERS = 8

        /** Visible characters a page without CJK needs to return the run to Latin. */
        const val LATIN_PAGE_CHARACTERS = 80

        /** The fewest kana that count as kana being present. */
        const val MIN_KANA = 5

        /** Kana needed as a share of the CJK characters. */
        const val KANA_SHARE = 0.1

        /** CJK characters a kana-less reading needs to read as Chinese. */
        const val CHINESE_CJK_CHARACTERS = 20

        /** The low-confidence threshold for [wantsKanaCheck], which asks less. */
        const val CJK_LOW_CONFIDENCE = 0.3f

        /**
         * The script an OCR run starts in: that of the first CJK language
         * among [languages], or Latin if there is none.
         */
        fun startingScript(languages: List<Locale>): OcrScript {
            // Takes the first CJK language in list order; later ones are ignored.
            val cjk = languages.firstOrNull {
                it.language in CHINESE_LANGUAGES || it.language in OTHER_CJK_LANGUAGES
            } ?: return OcrScript.LATIN

            // Korean, like Japanese, starts the run in Japanese, because only the Chinese set
            // leads to Chinese.
            return if (cjk.language in CHINESE_LANGUAGES) OcrScript.CHINESE else OcrScript.JAPANESE
        }

        /** Counts the visible, CJK and kana characters of [lines]. */
        fun reading(lines: List<OcrLine>): Reading {
            var visible = 0
            var cjk = 0
            var kana = 0
            var confidenceSum = 0.0
            var confident = 0.0

            for (line in lines) {
                // Each line adds its confidence once, whatever its length, so the mean is over
                // lines and blank lines pull it down.
                confidenceSum += line.confidence
                var lineCharacters = 0
                var i = 0
                while (i < line.text.length) {
                    // Stepping by charCount makes a character outside the Basic Multilingual Plane
                    // count once, not as two surrogates.
                    val codePoint = line.text.codePointAt(i)
                    // Whitespace counts towards neither the visible, CJK nor kana totals.
                    if (!Character.isWhitespace(codePoint)) {
                        lineCharacters++
                        if (OcrTextLayer.isCJK(codePoint)) cjk++
                        if (isKana(codePoint)) kana++
                    }
                    i += Character.charCount(codePoint)
                }
                visible += lineCharacters
                // Example: a line of 10 characters at confidence 0.8 adds 8.0, so longer and surer
                // lines weigh more when pickChinese compares readings.
                confident += (line.confidence * lineCharacters).toDouble()
            }

            // No lines gives 0, which the doubt tests treat as no confidence data rather than as
            // low confidence.
            val meanConfidence = if (lines.isEmpty()) 0f else (confidenceSum / lines.size).toFloat()
            return Reading(visible, cjk, meanConfidence, kana, confident)
        }

        /** Whether [codePoint] is a Hiragana or Katakana character, full or halfwidth. */
        fun isKana(codePoint: Int): Boolean =
            codePoint in 0x3041..0x3096 || // Hiragana
                codePoint in 0x309D..0x309F ||
                codePoint in 0x30A1..0x30FA || // Katakana
                codePoint in 0x30FC..0x30FF ||
                codePoint in 0x31F0..0x31FF || // Katakana Phonetic Extensions
                codePoint in 0xFF66..0xFF9D // Halfwidth Forms

        /**
         * Compared against Locale.language, so a locale counts as Chinese only through one of
         * these exact codes.
         */
        private val CHINESE_LANGUAGES = setOf("zh", "yue", "cmn", "nan", "hak", "wuu", "lzh")
        private val OTHER_CJK_LANGUAGES = setOf("ja", "ko")

        /**
         * A layer read only in Latin and Japanese, without the pages whose
         * reading looks Chinese, so that those can be read again.
         */
        fun withoutPagesToReadAgain(layer: OcrTextLayer): OcrTextLayer {
            val widest = layer.languages
            // Only a layer whose language tags include Japanese's and are all Latin's or
            // Japanese's is filtered; an empty list, Latin alone or any other tag leaves the layer
            // as it is.
            val lowersTheWidest = widest.isNotEmpty() &&
                widest.contains(OcrScript.JAPANESE.tag) &&
                widest.all { it == OcrScript.LATIN.tag || it == OcrScript.JAPANESE.tag }
            if (!lowersTheWidest) return layer

            // Uses the same readsAsChinese test that makes readPage read a Japanese page again in
            // Chinese.
            val kept = layer.pages.filterNot { reading(it.lines).readsAsChinese }
            // Gives back the same instance when no page was dropped.
            return if (kept.size == layer.pages.size) layer else layer.copy(pages = kept)
        }
    }
}
