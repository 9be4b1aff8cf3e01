package com.bradania.mendeley.reading

/**
 * What a caption is *named*: the label-word vocabulary shared by caption detection and
 * mention collection (English, CJK, Arabic and Hebrew), and the read direction that
 * depends on the label.
 */
enum class CaptionLabel {
    FIGURE, TABLE, ALGORITHM, SCHEME;

    /** The body reads from below the caption: tables and algorithms. */
    val bodyIsBelowCaption: Boolean
        get() = this == TABLE || this == ALGORITHM

    /** The companion side follows the page rather than the column: schemes. */
    val sideFollowsThePage: Boolean
        get() = this == SCHEME

    companion object {
        /** The English label words, as one alternative group shared by the caption and
         *  mention patterns. */
        private const val LABEL_WORDS = "Figure|Fig\\.?|FIGURE|Table|TABLE|Tab\\.|Algorithm|ALGORITHM|Alg\\.|Scheme|SCHEME"

        /**
         * The gap between a label word and its number: whitespace, nothing after an
         * abbreviating dot (`Fig.1`), or nothing when the number is glued on and followed by
         * `.` or `:` (`Figure3:`).
         */
        private const val LABEL_NUMBER_GAP =
            "(?:\\s+|(?<=\\.)(?=[0-9])|(?=[0-9]+[.:](?![a-z0-9](?!\\)))))"

        /** Real figures are numbered with digits or Roman numerals; a text reference such as
         *  `Figure again from the original page ...` has a word there, not either of those. */
        private const val NUMBER_BODY = "[0-9]+|[IVXLCDM]+"

        /**
         * A `Label number` match: the label word (group 1), the gap, and the number
         * (group 2).
         */
        const val PATTERN = "(?<![A-Za-z])(" + LABEL_WORDS + ")" + LABEL_NUMBER_GAP + "(" +
            NUMBER_BODY + ")\\b"

        /**
         * A line that starts with a label and number, not followed by a closing bracket or
         * `;`, by lowercase prose, or by a comma other than a `cont.` marker.
         */
        private val captionRegex = Regex(
            "^" + PATTERN +
                "(?![)\\];])(?!\\s+[a-z])(?!,(?!\\s*[Cc]ont))" +
                // A second label right after the number means the labels of two captions ran
                // together; such a line is declined.
                "(?!\\s+(?:" + LABEL_WORDS + ")" + LABEL_NUMBER_GAP + "(?:" + NUMBER_BODY + ")\\b)"
        )

        /**
         * Any label-number reference inline in prose, for mention collection. Unlike
         * [captionRegex] it is not anchored and does not reject what follows the number.
         */
        private val mentionRegex = Regex("(?<![A-Za-z])(" + LABEL_WORDS + ")" + LABEL_NUMBER_GAP + "(" + NUMBER_BODY + ")\\b")

        /**
         * CJK label words: the appendix (附) and continued (续/續) forms come first so they
         * win the alternation, then the plain Japanese, simplified and traditional figure
         * labels and 表.
         */
        private const val CJK_LABEL = "(附图|附圖|附表|续表|續表|续图|續圖|図|图|圖|表)"

        /**
         * An optional dash or dot joins a second number part, as in 3-2 or ３．１. The trailing
         * lookahead stops a match from ending partway through a run of digits.
         */
        private const val CJK_ARABIC_NUMBER = "[0-9０-９]+(?:[-－‐‑‒–—−.．][0-9０-９]+)?(?![0-9０-９])"

        /**
         * Chinese numerals one to ninety-nine, not followed by a further numeral or kana, nor
         * by a character that makes the numeral part of a word (`一样`, `一些`, `二维` ...).
         */
        private const val CJK_CHINESE_NUMERAL =
            "(?:[二三四五六七八九]?十[一二三四五六七八九]?|[一二三四五六七八九])" +
                "(?![一二三四五六七八九十百千万萬零〇两兩ぁ-んァ-ン])" +
                "(?![样樣般些致起直定切旦覧览覽个個次种種下步部方边邊系张張幅篇份项項条條组組者维維角周面分足])"

        private const val CJK_NUMBER_BODY = "(?:$CJK_ARABIC_NUMBER|$CJK_CHINESE_NUMERAL)"

        /** The number as a capturing group (group 2 of a CJK match). */
        private const val CJK_NUMBER = "($CJK_NUMBER_BODY)"

        /**
         * Han characters that may stand right before a mention's label (`如图1`, `见图1`);
         * any other Han character there makes the label part of a word.
         */
        private const val CJK_MENTION_LEAD = "[如见見由据據从從在和与與及参參同至或对對较]"

        /**
         * Any other preceding Han character means the label is part of a word, so it is not taken
         * as a mention.
         */
        private const val CJK_PATTERN =
            // A label not preceded by Han, or preceded by a mention lead.
            "(?:(?<!\\p{IsHan})|(?<=$CJK_MENTION_LEAD))" +
            "$CJK_LABEL[\\s　]*$CJK_NUMBER"

        private const val CJK_PROSE_START =
            // Words that open a clause after a label-number, marking it as prose rather than
            // a caption.
            "(?:[为為是的和与與及至或描说說揭呈以已被由就都又仅僅只将將把从從里裡还還也即则則]|所(?![得有])|中(?![国國心间間文英日华華部])|在(?![线線])|表明|展示|显示|顯示|可知|可以|可见|可見|反映|通过|通過|给出|給出|列出)"

        /**
         * Rejects a label-number followed, after optional space, by a predicate such as
         * `所示`, `为` or `给出`: `图1所示` is prose, not a caption.
         */
        private const val CJK_SPACED_PROSE =
            "(?![\\s　]*(?:所示|所列|中的|为|為(?![替政])|给出|給出|显示|顯示|可知|可以|可见|列出|说明|說明|描述|揭示|呈现|呈現|通过))"

        /**
         * Rejects a figure label-number followed by whitespace and then a clause opener
         * (`图 1 表明 ...`).
         */
        private const val ZH_SPACED_PROSE =
            "(?!(?:附图|附圖|续图|續圖|图|圖)[\\s　]*$CJK_NUMBER_BODY[\\s　]+$CJK_PROSE_START)"

        /** Any CJK label-number mention. */
        private val cjkMentionRegex = Regex(CJK_PATTERN)

        /**
         * A CJK caption at line start: the label-number is followed by a separator, a short
         * bracketed name, or the line end, and not by a predicate.
         */
        private val cjkCaptionRegex = Regex(
            "^$ZH_SPACED_PROSE$CJK_LABEL[\\s　]*$CJK_NUMBER" +
                "(?=[\\s　:：.．、。）)〕】]|[(（][^()（）]{1,6}[)）](?:[\\s　:：]|$|(?!$CJK_PROSE_START)\\p{IsHan})|$)" +
                CJK_SPACED_PROSE
        )

        /**
         * A figure label with an Arabic number glued to a Han name, with no clause
         * punctuation (`，`, `。`, `；`, `了`) in the rest of the line, such as `图1模型`.
         */
        private val cjkCompactCaptionRegex = Regex(
            "^(附图|附圖|续图|續圖|图|圖)[\\s　]*($CJK_ARABIC_NUMBER)(?!$CJK_PROSE_START)(?=\\p{IsHan}[^，。；了]*$)"
        )

        /** An unnumbered CJK label followed by whitespace and a name that starts with neither
         *  kana nor a digit. */
        private val cjkUnnumberedCaptionRegex = Regex("^(図|图|圖|表)[\\s　]+(?![ぁ-ん0-9０-９])\\S")

        /**
         * Arabic and Hebrew label words followed by ASCII, Arabic-Indic or Persian digits.
         * Arabic-Indic and Persian digits are folded to ASCII by normalizedNumber.
         */
        private val rtlMentionRegex = Regex(
            "(شكل|الشكل|جدول|الجدول|איור|תרשים|טבלה)\\s*([0-9٠-٩۰-۹]+)" +
                "(?![0-9٠-٩۰-۹])"
        )

        /**
         * The number must be followed by a space, a colon, a dot, an Arabic comma, a dash, or the
         * line end.
         */
        private val rtlCaptionRegex = Regex(
            "^(شكل|الشكل|جدول|الجدول|איור|תרשים|טבלה)\\s*" +
                "([0-9٠-٩۰-۹]+)(?=[\\s:.،:–—-]|$)"
        )

        /**
         * A caption behind one to three junk words, its label-number followed by `:` or `—`.
         * Group 1 starts at the label.
         */
        private val strayPrefixedCaptionRegex = Regex("^(?:\\S+\\s+){1,3}($PATTERN\\s*[:—])")

        /**
         * These are the CJK and right-to-left figure words; each is compared whole, after any 附, 续
         * or 續 prefix is stripped.
         */
        private val figureLabelWords = setOf("図", "图", "圖", "شكل", "الشكل", "איור", "תרשים")

        /** Appendix and continued prefixes (附/续/續), stripped before a CJK label word is
         *  classified. */
        private val cjkLabelPrefixes = setOf('附', '续', '續')

        private val chineseDigits = mapOf(
            '一' to 1,
            '二' to 2,
            '三' to 3,
            '四' to 4,
            '五' to 5,
            '六' to 6,
            '七' to 7,
            '八' to 8,
            '九' to 9,
        )

        /**
         * cjkUnnumberedCaptionRegex is left out of this list because it has no number group.
         */
        private val numberedCaptionRegexes = listOf(captionRegex, cjkCaptionRegex, cjkCompactCaptionRegex, rtlCaptionRegex)

        /** A label word of three or more letters glued to its number (`Algorithm1`). */
        private val lostLabelSpace = Regex("^([A-Za-z]{3,})(?=[0-9])")

        fun mentionMatches(text: String): List<MatchResult> =
            mentionRegex.findAll(text).toList() +
                cjkMentionRegex.findAll(text).toList() +
                rtlMentionRegex.findAll(text).toList()

        /**
         * Where a stray label-prefixed caption's own label word starts (everything before it
         * is junk), or `null` when [text] is not one. A line [captionRegex] accepts already
         * starts with its label.
         */
        fun strayCaptionPrefixEnd(text: String): Int? {
            // A line captionRegex already accepts is not counted as a stray caption, even if the
            // junk-prefix pattern would also match it.
            if (captionRegex.containsMatchIn(text)) return null
            // Group 1 starts at the label word, so this offset is where the junk ends. For
            // example, "xx yy Figure 2: ..." gives 6.
            return strayPrefixedCaptionRegex.find(text)?.groups?.get(1)?.range?.first
        }

        fun fromLabelWord(labelWord: String): CaptionLabel {
            var lower = labelWord.lowercase()
            // Only a leading 附, 续 or 續 is dropped, and only from a word longer than one character,
            // so 附图 becomes 图; a lone 表 is kept as it is.
            if (lower.length > 1 && lower[0] in cjkLabelPrefixes) lower = lower.substring(1)
            return when {
                // Lowercasing makes Fig., FIGURE and fig. all take this branch. The CJK and
                // right-to-left figure words go through the set, because lowercasing leaves them
                // unchanged.
                lower.startsWith("fig") || lower in figureLabelWords -> FIGURE
                lower.startsWith("alg") -> ALGORITHM
                lower.startsWith("scheme") -> SCHEME
                // Any other label word is taken for a table.
                else -> TABLE
            }
        }

        /** The label a whole caption line claims, judged by the word its text starts with;
         *  anything not a table, algorithm or scheme is a figure. */
        fun fromCaptionText(captionText: String): CaptionLabel {
            val lower = captionText.lowercase()
            return when {
                lower.startsWith("table") || lower.startsWith("tab.") ||
                    lower.startsWith("表") || lower.startsWith("附表") ||
                    lower.startsWith("续表") || lower.startsWith("續表") ||
                    lower.startsWith("جدول") || lower.startsWith("الجدول") ||
                    lower.startsWith("טבלה") -> TABLE
                // The table checks come first, so "Tab." is classed as a table even though it
                // starts with "ta".
                lower.startsWith("algorithm") || lower.startsWith("alg.") -> ALGORITHM
                lower.startsWith("scheme") -> SCHEME
                else -> FIGURE
            }
        }

        /**
         * Whether the caption names its float: always when it has a region, and otherwise
         * unless it is a scheme caption.
         */
        fun namesFloat(captionText: String, hasRegion: Boolean): Boolean =
            hasRegion || fromCaptionText(captionText) != SCHEME

        /** The (label, number) identity a caption supports and a mention resolves against;
         *  an appendix label (附) gets an `A` before its number. */
        fun key(labelWord: String, number: String): String {
            // The appendix marker is read from the raw label word, before fromLabelWord strips 附,
            // so 附表3 keys as table-A3 and 表3 keys as table-3.
            val appendix = if (labelWord.startsWith('附')) "A" else ""
            return "${fromLabelWord(labelWord).name.lowercase()}-$appendix${normalizedNumber(number)}"
        }

        /** Chinese numerals, full-width and Arabic-Indic digits, and dash and full-width dot
         *  variants fold to one ASCII spelling, so a number keys alike however it is written. */
        private fun normalizedNumber(number: String): String {
            // Chinese numerals are checked first, so 十二 keys as 12 and matches a mention written
            // 12 or １２.
            chineseNumeralValue(number)?.let { return it.toString() }
            return number.map { ch ->
                when (ch.code) {
                    in 0xFF10..0xFF19 -> ('0'.code + ch.code - 0xFF10).toChar()
                    in 0x0660..0x0669 -> ('0'.code + ch.code - 0x0660).toChar()
                    in 0x06F0..0x06F9 -> ('0'.code + ch.code - 0x06F0).toChar()
                    '－'.code, '‐'.code, '‑'.code, '‒'.code, '–'.code,
                    '—'.code, '−'.code -> '-'
                    '．'.code -> '.'
                    else -> ch
                }
            }.joinToString("").uppercase()
        }

        fun chineseNumeralValue(numeral: String): Int? {
            val tenAt = numeral.indexOf('十')
            // Without 十 the numeral must be one digit character: 七 gives 7, while 一一 or any
            // non-numeral string gives null.
            if (tenAt < 0) return chineseDigits[numeral.singleOrNull() ?: return null]
            // Only one or two characters before 十 and at most one after: 十 is 10, 十二 is 12, 二十 is
            // 20, 三十五 is 35; 百 and longer forms give null.
            if (tenAt <= 1 && numeral.length - tenAt <= 2) {
                val tens = if (tenAt == 0) 1 else chineseDigits[numeral[0]] ?: return null
                // A trailing character that is not a digit, such as 十十, makes the whole numeral
                // invalid instead of counting as zero units.
                val units = if (tenAt + 1 < numeral.length) chineseDigits[numeral[tenAt + 1]] ?: return null else 0
                return tens * 10 + units
            }
            return null
        }

        /**
         * The regexes are tried in list order and the first one with both groups wins. The English
         * pattern is tried before the CJK and right-to-left ones.
         */
        private fun numberedCaptionMatch(text: String): MatchResult? =
            numberedCaptionRegexes.firstNotNullOfOrNull { regex ->
                regex.find(text)?.takeIf { it.groups[1] != null && it.groups[2] != null }
            }

        /** The key this line names the caption of, or null when it is not one. */
        fun captionKey(text: String): String? =
            numberedCaptionMatch(text)?.let {
                // The not-null assertions hold because numberedCaptionMatch returns only matches
                // where both groups are present.
                key(it.groups[1]!!.value, it.groups[2]!!.value)
            }

        /** The label word and number of [text], written out — what a line is *called*. */
        fun labelText(text: String): String? =
            numberedCaptionMatch(text)?.let {
                // The substring runs from the start of the label word to the end of the number, so
                // any spacing between them is kept: "Figure  3: x" gives "Figure  3".
                text.substring(it.groups[1]!!.range.first, it.groups[2]!!.range.last + 1)
            }

        /** [labelText], trimmed and with a space put back between a glued label word and
         *  its number, for lists that print a label. */
        fun listLabel(text: String): String? =
            labelText(text)?.trim()?.replace(lostLabelSpace, "$1 ")

        /**
         * An unnumbered CJK caption still counts as a caption, but it has no key or label text,
         * because those come only from numberedCaptionMatch.
         */
        fun isCaption(text: String): Boolean = numberedCaptionMatch(text) != null ||
            cjkUnnumberedCaptionRegex.containsMatchIn(text)
    }
}
