/*
 * Recognises reference lists, back matter, appendices and contents pages in lines of extracted
 * page text, using regular expressions and line geometry. Heading tests pass text through
 * CaptionLabel.spaced, and most also trim it, before matching. Entry tests first fold text with
 * entryPatternText, so that full-width forms and non-ASCII decimal digits meet ASCII patterns.
 * isContentsRow combines page grouping, line roles and sharesRow to judge one line. referenceList
 * hands the lines to ReferenceListReader, and listsMarkTheirEntries then marks the members of a
 * finished ReferenceList.
 */
package com.bradania.zotero.reading

import com.bradania.zotero.reading.citation.ReferenceEntry
import kotlin.math.abs
import com.bradania.mendeley.reading.CaptionLabel

/**
 * Matches a whole line, being anchored at both ends and case-insensitive. The parts are an
 * optional bullet, an optional section number that must be followed by whitespace, an optional
 * prefix such as Supplementary, and then one heading name. For example, "7. References" matches,
 * while "7.References" and "References to prior work" do not.
 */
private val REFERENCES_HEADING = Regex(
    "^(?:[\u25A0\u25A1\u25AA\u25AB\u25FC\u25FB\u25FE\u25FD\u2B1B\u25CF\u25CB\u25C6\u25C7\u2022\u2023\u25B6\u25BA\u2605\u2606][\\s\u3000]*)?(?:[0-9\uFF10-\uFF19\u0660-\u0669\u06F0-\u06F9]+(?:[.\uFF0E][0-9\uFF10-\uFF19\u0660-\u0669\u06F0-\u06F9]+)*[.\uFF0E]?[\\s\u3000]+|\u7B2C[0-9\uFF10-\uFF19\u4E00\u4E8C\u4E09\u56DB\u4E94\u516D\u4E03\u516B\u4E5D\u5341]{1,3}[\u7BC0\u8282\u7AE0][\\s\u3000]*)?(?:(?:Supplementary|Supplemental|Supporting|Additional|Appendix)[\\s\u3000]+)?(References[\\s\u3000]+and[\\s\u3000]+Notes|Notes[\\s\u3000]+and[\\s\u3000]+References|References|Bibliography|Works Cited|\u53C2\u8003\u6587\u732E|\u5F15\u7528\u6587\u732E|\u53C2\u8003\u30FB\u5F15\u7528\u6587\u732E|\u6587\u732E\u4E00\u89A7|\u53C3\u8003\u6587\u737B|\u53C2\u8003\u8D44\u6599|\u0627\u0644\u0645\u0631\u0627\u062C\u0639|\u0627\u0644\u0645\u0635\u0627\u062F\u0631|\u0642\u0627\u0626\u0645\u0629 \u0627\u0644\u0645\u0631\u0627\u062C\u0639|\u05D1\u05D9\u05D1\u05DC\u05D9\u05D5\u05D2\u05E8\u05E4\u05D9\u05D4|\u05DE\u05E7\u05D5\u05E8\u05D5\u05EA|\u05E8\u05E9\u05D9\u05DE\u05EA \u05DE\u05E7\u05D5\u05E8\u05D5\u05EA)[\\s\u3000]*\$", RegexOption.IGNORE_CASE
)
/**
 * Matches a whole contents title, such as "Table of Contents" or "Supplementary Information:
 * Contents", allowing trailing dots, colons and spaces.
 */
private val CONTENTS_TITLE = Regex(
    "^(?:(?:(?:Table|List)\\s+of\\s+)?Contents(?:\\s+(?:of|for|in)\\s+(?:the\\s+)?(?:Electronic\\s+)?(?:Supporting|Supplementary|Supplemental)\\s+(?:Information|Materials?|Data|Text|Files?))?|(?:Supporting|Supplementary|Supplemental)\\s+(?:Information|Materials?)[\\s:\uFF1A\u2013\u2014-]*(?:Table\\s+of\\s+)?Contents|\u76EE[\\s\u3000]*\u6B21|\u76EE[\\s\u3000]*\u5F55|\u76EE[\\s\u3000]*\u9304|\u0641\u0647\u0631\u0633 \u0627\u0644\u0645\u062D\u062A\u0648\u064A\u0627\u062A|\u0627\u0644\u0645\u062D\u062A\u0648\u064A\u0627\u062A|\u05EA\u05D5\u05DB\u05DF \u05D4\u05E2\u05E0\u05D9\u05D9\u05E0\u05D9\u05DD|\u05EA\u05D5\u05DB\u05DF \u05E2\u05E0\u05D9\u05D9\u05E0\u05D9\u05DD)[\\s\u3000.:\uFF1A]*\$", RegexOption.IGNORE_CASE
)

/**
 * Matches either a page number of one to four digits with an optional S prefix and an optional
 * range, such as "S12–S14", or a Roman numeral such as "xiv". The lookahead stops the Roman branch
 * from matching an empty line.
 */
private val CONTENTS_PAGE_NUMBER = Regex(
    "^(?:(?:S[\\s-]?)?[0-9\uFF10-\uFF19]{1,4}(?:[\\s]*[-\u2013\u2014][\\s]*(?:S[\\s-]?)?[0-9\uFF10-\uFF19]{1,4})?|(?=[ivxlcdm])m{0,3}(?:cm|cd|d?c{0,3})(?:xc|xl|l?x{0,3})(?:ix|iv|v?i{0,3}))\$", RegexOption.IGNORE_CASE
)
/**
 * Matches leader fill made only of dots, dot-like marks and spaces, like the fill between a
 * contents title and its page number. An empty string does not match.
 */
private val LEADER_ONLY = Regex("^[.\uFF0E\u2026\u30FB\u00B7\\s\u3000]+\$")
/**
 * Anchored only at the start and case-sensitive, so "Acknowledgements We thank" and "APPENDIX"
 * match but "appendix" does not. The letter branch accepts headings such as "A Proofs" or "B.2
 * Results". The lookaheads stop a listed word from matching as the start of a longer word.
 */
private val BACK_MATTER_HEADING = Regex(
    "^(?:(?:Appendix|Appendices|APPENDIX|APPENDICES|Annex|Annexes|ANNEX|Supplement|Supplementary|Supplemental|Supporting|SUPPLEMENT|SUPPLEMENTARY|SUPPLEMENTAL|SUPPORTING)(?![\\p{L}\\p{N}])|(?:Acknowledge?ments?|ACKNOWLEDGE?MENTS?)(?![\\p{L}\\p{N}])|(?:Authors?['\u2019]? Contributions?|AUTHORS?['\u2019]? CONTRIBUTIONS?|Funding|FUNDING|Competing Interests?|COMPETING INTERESTS?|Conflicts? of Interest|CONFLICTS? OF INTEREST|Data (?:and Code )?Availability|DATA (?:AND CODE )?AVAILABILITY|Declarations?|DECLARATIONS?)(?![\\p{L}\\p{N}])|(?:[A-Z](?:[.\uFF0E][0-9\uFF10-\uFF19]+)+[.\uFF0E]?|[A-Z])[\\s\u3000]+\\p{Lu}[\\p{L}\\p{N}]|\u4ED8\u9332|\u9644\u9332|\u88DC\u907A|\u88DC\u8DB3\u8CC7\u6599|\u8B1D\u8F9E|\u9644\u5F55|\u8865\u5145\u6750\u6599|\u81F4\u8C22|\u9644\u9304|\u88DC\u5145\u8CC7\u6599|\u8A8C\u8B1D|\uBD80\uB85D|\uAC10\uC0AC\uC758 \uAE00|Anhang(?![\\p{L}])|Annexe(?![\\p{L}])|Ap\u00E9ndice(?![\\p{L}])|Appendice(?![\\p{L}])|Ap\u00EAndice(?![\\p{L}])|Bijlage(?![\\p{L}])|\u041F\u0440\u0438\u043B\u043E\u0436\u0435\u043D\u0438\u0435(?![\\p{L}])|Lampiran(?![\\p{L}]))"
)

// Publication years, including Japanese era years.
internal val ENTRY_YEAR =
    Regex("(?<![0-9.,/:\\-])(?:19[0-9]{2}|20[0-3][0-9])[a-z]?(?![0-9/])|(?:\u660E\u6CBB|\u5927\u6B63|\u662D\u548C|\u5E73\u6210|\u4EE4\u548C)[\\s\u3000]?(?:\u5143|[0-9]{1,2})[\\s\u3000]?\u5E74")
/**
 * The lookbehinds stop a marker from matching inside a word. For example, in "app. 3" neither
 * "pp." nor "p." counts, because each is preceded by a letter. Page ranges need two to five digits
 * on each side, such as "123–145".
 */
internal val ENTRY_MARKER = Regex(
    "(?<![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\u200C\u200D])et al(?![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\\p{Cf}])" +
    "|(?i:(?<![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\u200C\u200D])pp?\\.\\s*[0-9]|(?<![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\u200C\u200D])vol\\.\\s*[0-9]|(?<![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\u200C\u200D])no\\.\\s*[0-9])" +
    "|arXiv|(?<![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\u200C\u200D])doi(?![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\\p{Cf}])|DOI:|https?:|www\\." +
    "|(?<![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\u200C\u200D])ISBN(?![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\\p{Cf}])" +
    "|(?<![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\u200C\u200D])PMID(?![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\\p{Cf}])" +
    "|(?<![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\u200C\u200D])[0-9]{2,5}\\s?[\u2013-]\\s?[0-9]{2,5}(?![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\\p{Cf}])" +
    "|[0-9][\\s\u3000]?[\u5DFB\u5377\u53F7\u9801\u9875]|\u7B2C[\\s\u3000]?[0-9]{1,3}[\\s\u3000]?[\u5DFB\u5377\u53F7\u7248\u5237\u96C6\u671F]"
)
// A body sentence may name one person, but "Smith, J." is reference shape.
internal val ENTRY_INITIALS = Regex(
    "(?<![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\u200C\u200D])[A-Z]\\.\\s?[A-Z]\\." +
    "|(?<![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\u200C\u200D])[A-Z][a-z]+,\\s[A-Z]\\." +
    "|(?<![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\u200C\u200D])[A-Z][a-zA-Z-]+ [A-Z]{1,3}[,.]" +
    "|(?<![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\u200C\u200D])[A-Z]\\.\\s[A-Z][a-z]+",
)
// Entry numbers as [1], 1., (1) or 1); the matching group gives the kind.
private val ENTRY_LABEL =
    Regex("^[\\s\u3000]*(?:\\[([0-9]{1,3})\\]|([0-9]{1,3})\\.(?=\\s|[^\\x00-\\x7F])|\\(([0-9]{1,3})\\)(?=\\s|[^\\x00-\\x7F])|([0-9]{1,3})\\)(?![0-9]))")
/**
 * Because the trailing dot or parenthesis is optional, a line holding only "12" also counts as a
 * lone label.
 */
private val LONE_ENTRY_LABEL =
    Regex("^[\\s\u3000]*(?:\\[[0-9]{1,3}\\]|\\([0-9]{1,3}\\)|[0-9]{1,3}[.)]?)[\\s\u3000]*\$")
/**
 * Matches one or more bracketed groups of letters and spaces, such as "[A] [B]", with nothing else
 * on the line.
 */
private val BRACKETED_LABELS =
    Regex("^[\\s\u3000]*(?:\\[[A-Za-z ]+\\][\\s\u3000]*)+\$")

/**
 * Anchored only at the start and case-insensitive. It accepts an optional number or letter and an
 * optional qualifier before Appendix, or Supplementary followed by a listed noun, or the listed
 * non-Latin forms with optional spaces.
 */
private val APPENDIX_HEADING = Regex(
    "^[\\s\u3000]*(?:(?:(?:[0-9]{1,2}|[A-Z])\\.?\\s+)?(?:(?:Online|Technical|Supplementary|Supplemental|Artifact)\\s+)?(?:Appendix|Appendices)(?![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\\p{Cf}])|(?:Supplementary|Supplemental|Supporting)\\s+(?:Materials?|Information|Notes?|Methods|Text|Data|Figures?|Tables?|Results|Discussion|Details|Documents?|Files?)(?![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\\p{Cf}])|\u4ED8[\\s\u3000]*\u9332|\u9644[\\s\u3000]*\u9332|\u9644[\\s\u3000]*\u5F55|\u88DC[\\s\u3000]*\u907A)",
    RegexOption.IGNORE_CASE,
)

// A lettered heading such as "A.1 Proofs": a capital, optional numbers, then a capitalised title.
internal val LETTERED_HEADING = Regex("^[A-Z](?:\\.[0-9]{1,2}){0,3}\\.?\\s+[A-Z]\\S")

// A leading section number of one or two digits.
private val SECTION_NUMBER = Regex("^[\\s\u3000]*([0-9]{1,2})(?:[.\uFF0E](?![0-9])|(?=[\\s\u3000]))")

// A contents row follows a contents title on its page, or ends in a page number aligned with others.
fun DocumentStructureEstimator.isContentsRow(
    index: Int,
    lines: List<DocumentStructureEstimator.Line>,
    roles: List<DocumentStructureEstimator.LineRole>
): Boolean {
    // Relies on the lines of one page sitting next to each other in the list, because only the
    // adjacent run with the same pageIndex is searched.
    val line = lines[index]
    var start = index
    while (start > 0 && lines[start - 1].pageIndex == line.pageIndex) start--
    var end = index + 1
    while (end < lines.size && lines[end].pageIndex == line.pageIndex) end++
    if ((start until index).any {
            roles[it] == DocumentStructureEstimator.LineRole.HEADING &&
                DocumentStructureEstimator.isContentsTitle(lines[it].text)
        }
    ) return true
    // Candidate page numbers are the other lines on the page, skipping header and footer lines
    // whose running page numbers would otherwise count.
    val numbers = (start until end).filter {
        it != index &&
            roles[it] != DocumentStructureEstimator.LineRole.HEADER_FOOTER &&
            DocumentStructureEstimator.isContentsPageNumber(lines[it].text)
    }
    // The row's own number is the nearest candidate that starts at or to the right of this line's
    // right edge and overlaps it vertically. If there is none, the line is not a contents row.
    val own = numbers.filter {
        lines[it].left >= line.right && sharesRow(line, lines[it])
    }.minByOrNull { lines[it].left } ?: return false
    val number = lines[own]
    // Text other than leaders between the line and its number means it is not a contents row.
    val between = (start until end).any {
        it != index && it != own && sharesRow(line, lines[it]) &&
            lines[it].centerX > line.right &&
            lines[it].centerX < number.left &&
            !isLeaderOnly(lines[it].text)
    }
    if (between) return false
    // The alignment tolerance is the font size, but never less than 4 units.
    val reach = maxOf(line.fontSize, 4f)
    // Confirms the row when another page number on the page is left- or right-aligned with its own
    // number. For example, with font size 10 and the own number at left 500, another number at
    // left 503 is within 10, so the row qualifies.
    return numbers.any {
        it != own && (
            abs(lines[it].left - number.left) <= reach ||
                abs(lines[it].right - number.right) <= reach
            )
    }
}

/**
 * Builds a new ReferenceListReader on each call and returns what its read produces.
 */
fun DocumentStructureEstimator.referenceList(
    lines: List<DocumentStructureEstimator.Line>,
    roles: List<DocumentStructureEstimator.LineRole>,
    bodySize: Float
): ReferenceList = with(ReferenceListReader(lines, roles, bodySize)) { read() }

/**
 * Trimming matters because the pattern is anchored at both ends and allows no leading whitespace.
 */
fun DocumentStructureEstimator.Companion.isReferencesHeading(text: String): Boolean =
    REFERENCES_HEADING.containsMatchIn(CaptionLabel.spaced(text).trim())

fun DocumentStructureEstimator.Companion.isBackMatterHeading(text: String): Boolean =
    BACK_MATTER_HEADING.containsMatchIn(CaptionLabel.spaced(text).trim())

/**
 * Returns the one- or two-digit number before a dot that is not followed by a digit, or before
 * whitespace. For example, "3. Methods" gives 3 and "12 Results" gives 12, while "3.1 Setup" gives
 * null.
 */
internal fun sectionNumber(text: String): Int? =
    SECTION_NUMBER.find(CaptionLabel.spaced(text))?.groupValues?.get(1)?.toIntOrNull()

// Folds full-width ASCII, space separators and non-ASCII decimal digits to plain ASCII.
fun DocumentStructureEstimator.Companion.entryPatternText(text: String): String {
    // Pure ASCII input is returned as is, without building a copy.
    if (text.none { it > '\u007F' }) return text
    return buildString(text.length) {
        var offset = 0
        while (offset < text.length) {
            // Walks by code point, so a surrogate pair is read as one character. Because of this
            // the folded text can be shorter than the input, and its offsets do not map back to
            // the input.
            val code = text.codePointAt(offset)
            offset += Character.charCount(code)
            when {
                // The full-width block shifts down by 0xFEE0. For example, U+FF11 becomes 0x31,
                // which is '1'.
                code in 0xFF01..0xFF5E -> append((code - 0xFEE0).toChar())
                Character.getType(code) == Character.SPACE_SEPARATOR.toInt() -> append(' ')
                // Other decimal digits are replaced by their value. For example, the Arabic-Indic
                // digit U+0663 becomes '3'.
                code > '\u007F'.code && Character.getType(code) == Character.DECIMAL_DIGIT_NUMBER.toInt() &&
                    Character.digit(code, 10) in 0..9 ->
                    append('0' + Character.digit(code, 10))
                else -> appendCodePoint(code)
            }
        }
    }
}

fun DocumentStructureEstimator.Companion.entryLabel(line: String): EntryLabel? {
    val match = ENTRY_LABEL.find(entryPatternText(line)) ?: return null
    // Capture groups 1 to 4 give kinds 0 to 3, in the order [n], n., (n) and n). For example,
    // "(12) Smith" fills group 3 and yields EntryLabel(2, 12).
    for (kind in 0..3) {
        val label = match.groups[kind + 1]?.value?.toIntOrNull()
        if (label != null) return EntryLabel(kind, label)
    }
    return null
}

// A line holding nothing but an entry label.
fun DocumentStructureEstimator.Companion.isLoneEntryLabel(line: String): Boolean =
    LONE_ENTRY_LABEL.containsMatchIn(entryPatternText(line))

fun DocumentStructureEstimator.Companion.opensWithEntryLabel(line: String): Boolean =
    entryLabel(line) != null ||
        ReferenceEntry.leadingNumber(line) != null ||
        isLoneEntryLabel(line)

// Marks the lines of each reference list whose entries are anchored or numbered.
fun DocumentStructureEstimator.Companion.listsMarkTheirEntries(
    lines: List<DocumentStructureEstimator.Line>,
    references: ReferenceList
): BooleanArray {
    val marks = BooleanArray(lines.size)
    // Each sorted heading index opens a span that runs to the next heading, or to the end of the
    // lines for the last one.
    val starts = references.boundaryHeadings.sorted()
    for (k in starts.indices) {
        val start = starts[k]
        val end = if (k + 1 < starts.size) starts[k + 1] else lines.size
        // Only lines flagged inside the reference list count as members of the span.
        val members = (start until end).filter { references.inside[it] }
        if (members.isEmpty()) continue
        val anchored = members.any { lines[it].startsEntry }
        // At least three labelled members are needed. take(3) stops the scan once the third is
        // found.
        val numbered = members.asSequence()
            .filter { opensWithEntryLabel(lines[it].text) }
            .take(3)
            .count() >= 3
        // A span is marked entirely or not at all. For example, a span with only two labelled
        // lines and no startsEntry line stays unmarked.
        if (anchored || numbered)
            members.forEach { marks[it] = true }
    }
    return marks
}

fun DocumentStructureEstimator.Companion.showsEntryMarker(line: String): Boolean {
    val text = entryPatternText(line)
    return ENTRY_YEAR.containsMatchIn(text) || ENTRY_MARKER.containsMatchIn(text)
}

fun DocumentStructureEstimator.Companion.showsEntryInitials(line: String): Boolean =
    ENTRY_INITIALS.containsMatchIn(entryPatternText(line))

/**
 * The text is not trimmed, but the pattern itself allows leading whitespace.
 */
fun DocumentStructureEstimator.Companion.opensAppendix(text: String): Boolean =
    APPENDIX_HEADING.containsMatchIn(CaptionLabel.spaced(text))

// A line made only of bracketed letter labels.
fun DocumentStructureEstimator.Companion.isBracketedLabels(text: String): Boolean =
    BRACKETED_LABELS.containsMatchIn(CaptionLabel.spaced(text))

// An entry ends in a number or in closing punctuation.
fun DocumentStructureEstimator.Companion.endsAnEntry(text: String): Boolean {
    // Empty or blank text has no last character and does not end an entry.
    val last = text.lastOrNull { !it.isWhitespace() } ?: return false
    // Besides digits, letter numbers and other numbers such as superscripts count. For example,
    // "pp. 12–19" ends an entry, but "Journal of" does not.
    return isNumberCharacter(last) ||
        ".)]\u201D\"\u2019'/\u3002\uFF0E\u300D\u300F\uFF09".contains(last)
}

private fun isNumberCharacter(c: Char): Boolean {
    // Character.getType returns an Int while the category constants are Bytes, so the value is
    // converted before comparing.
    val category = Character.getType(c).toByte()
    return category == Character.DECIMAL_DIGIT_NUMBER ||
        category == Character.LETTER_NUMBER ||
        category == Character.OTHER_NUMBER
}

// Counts runs of non-whitespace characters.
internal fun wordCount(text: String): Int {
    // Counts each change from whitespace to non-whitespace. For example, "  a  b " gives 2 and
    // empty text gives 0.
    var words = 0
    var inWord = false
    for (character in text) {
        val separator = character.isWhitespace()
        if (!separator && !inWord) words++
        inWord = !separator
    }
    return words
}

fun DocumentStructureEstimator.Companion.isContentsTitle(text: String): Boolean =
    CONTENTS_TITLE.containsMatchIn(CaptionLabel.spaced(text).trim())

fun DocumentStructureEstimator.Companion.isContentsPageNumber(text: String): Boolean =
    CONTENTS_PAGE_NUMBER.containsMatchIn(CaptionLabel.spaced(text).trim())

private fun isLeaderOnly(text: String): Boolean = LEADER_ONLY.containsMatchIn(CaptionLabel.spaced(text))

private fun sharesRow(
    line: DocumentStructureEstimator.Line,
    other: DocumentStructureEstimator.Line
): Boolean {
    // y grows upward here, so top is above bottom. overlap is negative when the lines do not meet.
    // For example, lines spanning 100–90 and 97–87 overlap by 7, which is more than half of the
    // height of 10, so they share a row.
    val overlap = minOf(line.top, other.top) - maxOf(line.bottom, other.bottom)
    return overlap > 0.5f * minOf(
        line.top - line.bottom,
        other.top - other.bottom
    )
}
