package com.bradania.mendeley.rename

import java.util.Locale
import kotlin.math.abs

/**
 * Pulls a DOI, arXiv id or plausible title out of a [PaperPdfText].
 *
 * The search order runs:
 *
 * 1. **Link annotations** – the link URLs found in the PDF.
 * 2. **Document-information metadata** – the PDF's own `Subject`/`Keywords` may carry a DOI; the
 *    `Title` field is taken as the title guess when it looks plausible.
 * 3. **The searchable text** – a regex over the extracted text, only used when the earlier steps
 *    found no identifier.
 * 4. **The filename** – identifier-shaped filenames (`10.1000_xyz123.pdf`) as a fallback.
 * 5. **Typography** – the largest-type text block, when no embedded title exists.
 */
object PaperIdentifierExtractor {

    /** How many leading pages are worth scanning for identifiers. */
    const val FRONT_PAGE_COUNT = 2

    /** Gathers the rename signals from the extracted PDF, falling back to the filename stem. */
    fun identifiers(pdf: PaperPdfText?, filename: String): PaperIdentifiers {
        // With no extracted text, the result depends only on the filename, so every field can come
        // from there.
        if (pdf == null) return identifiers(filename)

        var doi: String? = null
        var arxiv: String? = null
        var source: PaperIdentifiers.Source? = null

        // 1. Link annotations.
        for (link in pdf.linkUrls) {
            if (doi == null) {
                doiInUrlString(link)?.let {
                    doi = it
                    source = PaperIdentifiers.Source.LINK_ANNOTATION
                }
            }
            if (arxiv == null) {
                arxivIdInUrlString(link)?.let {
                    arxiv = it
                    // The source keeps the first step that found anything. A DOI and an arXiv id
                    // found in the same link both report LINK_ANNOTATION, and a later arXiv hit
                    // never overrides an earlier DOI's source.
                    source = source ?: PaperIdentifiers.Source.LINK_ANNOTATION
                }
            }
        }

        // 2. Document-information metadata (Subject / Keywords only here).
        val attributes = listOfNotNull(pdf.subject, pdf.keywords).joinToString("\n")
        if (attributes.isNotEmpty()) {
            if (doi == null) {
                doiInText(attributes)?.let {
                    doi = it
                    source = source ?: PaperIdentifiers.Source.DOCUMENT_ATTRIBUTES
                }
            }
            if (arxiv == null) {
                arxivIdInText(attributes)?.let {
                    arxiv = it
                    source = source ?: PaperIdentifiers.Source.DOCUMENT_ATTRIBUTES
                }
            }
        }
        val embeddedTitle = pdf.title?.let(::plausibleTitle)

        // 3. The searchable text of the scanned pages.
        if (doi == null && arxiv == null) {
            doiInText(pdf.searchableText)?.let {
                doi = it
                source = source ?: PaperIdentifiers.Source.BODY_TEXT
            }
            arxivIdInText(pdf.searchableText)?.let {
                arxiv = it
                source = source ?: PaperIdentifiers.Source.BODY_TEXT
            }
        }

        // 4. The filename.
        var filenameTitle: String? = null
        // The filename is used only as a last resort for identifiers. Its title guess is kept only
        // here, so it can never replace an embedded title.
        if (doi == null && arxiv == null) {
            val fromName = identifiers(filename)
            doi = fromName.doi
            arxiv = fromName.arxiv
            if (doi != null || arxiv != null) {
                source = source ?: PaperIdentifiers.Source.FILENAME
            }
            filenameTitle = fromName.titleGuess
        }

        // Title ladder: the embedded title beats everything → largest-type heading → a plausible filename.
        var title = embeddedTitle
        if (title == null) {
            largestTypeHeading(pdf.firstPageRuns)?.let {
                title = it
                // A title sets the source only when no identifier set it first. The source
                // describes the identifier whenever there is one.
                source = source ?: PaperIdentifiers.Source.TITLE_HEURISTIC
            }
        }
        if (title == null && filenameTitle != null) {
            title = filenameTitle
            source = source ?: PaperIdentifiers.Source.FILENAME
        }

        return PaperIdentifiers(doi = doi, arxiv = arxiv, titleGuess = title, source = source)
    }

    /** The first DOI found in [text], normalised, or null. */
    fun doiInText(text: String): String? =
        DOI_PATTERN.find(text)?.value?.let(::normalizeDoi)

    /** A DOI embedded in a URL (e.g. `https://doi.org/10.…`), or null if the URL isn't one. */
    fun doiInUrlString(url: String): String? = doiInText(url)

    /** Strips a `https://doi.org/`-style resolver prefix and trailing punctuation from a DOI. */
    fun normalizeDoi(raw: String): String? {
        var candidate = raw.trim()
        for (prefix in DOI_PREFIXES) {
            // The comparison ignores case, so "DOI:" is also stripped by the "doi:" entry.
            // Prefixes apply in list order, so a URL prefix is removed before a "doi:" that
            // follows it.
            if (candidate.lowercase(Locale.ROOT).startsWith(prefix.lowercase(Locale.ROOT))) {
                candidate = candidate.substring(prefix.length)
            }
        }
        candidate = trimTrailingPunctuation(candidate.trim())
        // Anything that no longer starts with "10." and contains a slash after stripping is
        // rejected as not a DOI.
        return candidate.takeIf { it.lowercase(Locale.ROOT).startsWith("10.") && it.contains('/') }
    }

    /**
     * The suffix runs until whitespace, a quote or an angle bracket, so trailing sentence
     * punctuation is captured here and removed later by normalizeDoi.
     */
    private val DOI_PATTERN = Regex("""\b10\.\d{4,9}/[^\s"'<>]+""", RegexOption.IGNORE_CASE)

    private val DOI_PREFIXES = listOf(
        "https://doi.org/", "http://doi.org/",
        "https://dx.doi.org/", "http://dx.doi.org/",
        "doi:", "DOI:",
    )

    private fun trimTrailingPunctuation(value: String): String {
        val sb = StringBuilder(value)
        val matchingOpen = mapOf(')' to '(', ']' to '[', '}' to '{')
        while (sb.isNotEmpty()) {
            val last = sb[sb.length - 1]
            when {
                ".,;:".contains(last) -> sb.setLength(sb.length - 1)
                matchingOpen.containsKey(last) -> {
                    val open = matchingOpen[last]!!
                    // A closing bracket is dropped only when it has no partner. "10.1000/a(1))"
                    // loses one ")" and keeps "(1)", while "10.1000/a(1)" is left unchanged.
                    if (sb.count { it == last } > sb.count { it == open }) {
                        sb.setLength(sb.length - 1)
                    } else break
                }
                else -> break
            }
        }
        return sb.toString()
    }

    // ----- arXiv ----------------------------------------------------------------------------

    private val ARXIV_STEM = Regex("""^\d{4}\.\d{4,5}(v\d+)?$""")
    private val ARXIV_VERSION = Regex("""v\d+$""")

    /** The first arXiv identifier found in [text], version suffix stripped, or null. */
    fun arxivIdInText(text: String): String? {
        for (pattern in ARXIV_PATTERNS) {
            // Group 1 excludes any version suffix, so "arXiv:2604.05617v3" yields "2604.05617".
            // The new-style pattern is tried before the old-style archive/number one.
            pattern.find(text)?.let { return it.groupValues[1] }
        }
        return null
    }

    /** An arXiv id embedded in a URL (e.g. `https://arxiv.org/abs/2604.05617`), or null. */
    fun arxivIdInUrlString(url: String): String? = arxivIdInText(url)

    private val ARXIV_PATTERNS = listOf(
        Regex("""arxiv(?:\.org)?[:/\s]*(?:abs|pdf)?/?\s*(\d{4}\.\d{4,5})(?:v\d+)?""", RegexOption.IGNORE_CASE),
        Regex("""arxiv(?:\.org)?[:/\s]*(?:abs|pdf)?/?\s*([a-z-]+(?:\.[A-Z]{2})?/\d{7})(?:v\d+)?""", RegexOption.IGNORE_CASE),
    )

    // ----- filename ---------------------------------------------------------------------------

    /** Identifiers from a filename alone (the fallback when no PDF text is available). */
    fun identifiers(filename: String): PaperIdentifiers {
        val stem = PaperFilenameSanitizer.stem(filename).trim()
        // An empty stem yields no identifiers, no title and no source.
        if (stem.isEmpty()) return PaperIdentifiers(null, null, null, null)

        // A bare id stem such as "2604.05617v2" becomes "2604.05617".
        if (ARXIV_STEM.matches(stem)) {
            return PaperIdentifiers(
                arxiv = stem.replace(ARXIV_VERSION, ""),
                source = PaperIdentifiers.Source.FILENAME,
            )
        }

        if (stem.lowercase(Locale.ROOT).startsWith("10.") && stem.contains('_')) {
            // Only the first underscore becomes a slash: "10.1000_xyz_1" gives "10.1000/xyz_1". If
            // normalization rejects the result, the generic scans below still run.
            stem.replaceFirst("_", "/").let { normalizeDoi(it) }?.let {
                return PaperIdentifiers(doi = it, source = PaperIdentifiers.Source.FILENAME)
            }
        }

        doiInText(stem)?.let { return PaperIdentifiers(doi = it, source = PaperIdentifiers.Source.FILENAME) }
        arxivIdInText(stem)?.let { return PaperIdentifiers(arxiv = it, source = PaperIdentifiers.Source.FILENAME) }

        // Underscores count as word separators, so "deep_learning_survey" can pass the two-word
        // rule.
        val title = plausibleFilenameTitle(stem.replace('_', ' '))
        return PaperIdentifiers(
            titleGuess = title,
            source = if (title != null) PaperIdentifiers.Source.FILENAME else null,
        )
    }

    // ----- typography -------------------------------------------------------------------------

    /**
     * The text of the largest-type runs on the page. Runs within half a point of the largest size
     * are joined. Returns null when the result isn't a plausible title.
     */
    fun largestTypeHeading(runs: List<PaperPdfText.TextRun>): String? {
        val max = runs.maxOfOrNull { it.pointSize } ?: return null
        // A largest size of zero or less is treated as having no usable typography.
        if (max <= 0) return null
        // With a maximum of 18 pt, a 17.6 pt run is included and a 17.5 pt run is not.
        val heading = runs.filter { abs(it.pointSize - max) < 0.5 }.map { it.text }
        return plausibleTitle(join(heading))
    }

    // ----- title plausibility -----------------------------------------------------------------

    /**
     * Whether [raw] is shaped like a paper title rather than PDF-engine junk: honour the length cap,
     * reject known-bad prefixes, suffixes, no-letter noise, and digit-heavy garbage.
     */
    fun plausibleTitle(raw: String): String? {
        val title = raw.trim()
        // Titles must be between 8 and 300 characters after trimming.
        if (title.length !in 8..300) return null
        val lower = title.lowercase(Locale.ROOT)
        if (lower.startsWith("microsoft word -") || lower.startsWith("untitled")) return null
        if (EXPORT_SUFFIXES.any { lower.endsWith(it) }) return null
        if (title.none { it.isLetter() }) return null
        val digits = title.count { it.isDigit() }
        // When half or more of the characters are digits, the title is rejected. For example,
        // "2024 0512" has 8 digits out of 9 characters.
        if (digits.toDouble() / title.length >= 0.5) return null
        return title
    }

    /**
     * The title guess from a filename stem (underscores already replaced by spaces). A generic
     * stem (`fulltext`, `main`) yields null; otherwise it needs ≥2 whitespace-separated words, or any
     * CJK.
     */
    fun plausibleFilenameTitle(raw: String): String? {
        val title = plausibleTitle(raw) ?: return null
        // The check runs on the whole lowercased title, so "main paper" passes, though "main"
        // alone is rejected.
        if (title.lowercase(Locale.ROOT) in GENERIC_STEMS) return null
        val words = title.split(WHITESPACE).filter { it.isNotEmpty() }
        if (words.size >= 2) return title
        // A single word is accepted when any character lies above U+2E80, because such scripts
        // often write titles without spaces.
        if (title.any { it.code > 0x2E80 }) return title
        return null
    }

    private val GENERIC_STEMS = setOf(
        "fulltext", "full text", "main", "paper", "article", "manuscript", "document",
        "download", "preprint", "final", "draft", "output", "file", "temp", "scan", "print",
        "view", "content", "pdf", "pdfview", "reader", "asset", "attachment", "untitled",
    )

    private fun join(pieces: List<String>): String {
        val sb = StringBuilder()
        for (piece in pieces) {
            val part = piece.trim()
            if (part.isEmpty()) continue
            // A space is added between pieces except where one CJK character meets another, so
            // split CJK runs rejoin without a gap.
            if (sb.isNotEmpty() && !(isCjk(sb[sb.length - 1]) && isCjk(part[0]))) sb.append(' ')
            sb.append(part)
        }
        // Runs of whitespace inside the pieces are collapsed to single spaces.
        return sb.toString().split(WHITESPACE).filter { it.isNotEmpty() }.joinToString(" ")
    }

    private fun isCjk(c: Char): Boolean {
        val v = c.code
        return v in 0x3040..0x30FF || v in 0x3400..0x4DBF || v in 0x4E00..0x9FFF ||
            v in 0xF900..0xFAFF || v in 0xFF66..0xFF9F
    }

    private val WHITESPACE = Regex("\\s+")
    private val EXPORT_SUFFIXES = listOf(".doc", ".docx", ".dvi", ".tex", ".pdf", ".indd", ".qxd")
}
