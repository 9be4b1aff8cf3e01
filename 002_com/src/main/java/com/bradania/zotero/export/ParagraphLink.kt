/*
 * Turns a passage's address into a shareable web link and reads it back. forPassage fills a
 * Source, link writes it as a fixed-order fragment, and parse reads such a link back into a
 * Source. place then turns that Source into an in-app location, and appLink turns it into a scheme
 * URL for the edition's app. Values pass through encodeValue on the way out and decode on the way
 * in, and quotes pass through quoteHead in both link and appLink. Page is 1-based in links and
 * 0-based in places, empty values are never written, and own decides which links this app accepts
 * back.
 */
package com.bradania.zotero.export

import com.bradania.mendeley.cite.styles.CitationQuote
import com.bradania.mendeley.cite.styles.CiteRecord
import com.bradania.mendeley.cite.styles.CiteRequest
import com.bradania.mendeley.cite.styles.StyledText
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.util.percentEncode
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.text.Normalizer

/**
 * Builds and parses paragraph links of the form `https://bradania.com/q/{edition}/#…`: a fixed-order
 * `#`-fragment of percent-encoded values, in which unknown keys are ignored.
 *
 * Only the **edition path** tells the three editions apart: `/q/z/` for Zotero, `/q/m/` for Mendeley,
 * `/q/r/` for Read. [place] carries back only links of this app's own edition ([own]); [appLink]
 * builds the app-open URL of a link's edition.
 */
internal object ParagraphLink {

    /** The origin every link is built on. */
    const val ORIGIN = "https://bradania.com"

    /** The grammar revision, written as `v`. */
    const val VERSION = 1

    /** Maximum number of Unicode code points [quoteHead] keeps of a normalized quote. */
    const val QUOTE_HEAD_MAX = 60

    /** The `via` value naming the share door; the default of [appLink]. */
    const val DOC_VIA = "doc"

    /** Allowed host names, without userinfo and port (both are stripped in [parse]). */
    private val HOSTS = setOf("bradania.com", "www.bradania.com")

    /** The edition's path, `/q/{p}/`, with the trailing `/` optional. */
    private val PATH = Regex("^/q/([zmr])/?$")

    /**
     * The whitespace class [quoteHead] folds into a single space: ASCII whitespace, NBSP,
     * U+1680, U+2000..U+200A, U+2028, U+2029, U+202F, U+205F, U+3000, U+FEFF.
     */
    private val WHITESPACE = Regex("[\\t\\n\\u000B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]+")

    /** Prefix marking a local document id. */
    private const val LOCAL_PREFIX = "local:"

    /** Prefixes [doiValue] strips from a DOI, compared case-insensitively; the first match wins. */
    private val DOI_PREFIXES = listOf("https://doi.org/", "http://doi.org/", "https://dx.doi.org/", "http://dx.doi.org/", "doi:")

    /** The edition this app writes and carries back. */
    val own: Edition get() = if (BradaniaEdition.current == BradaniaEdition.READ) Edition.READ else Edition.ZOTERO

    /** Percent-encoding with `-._~` as the extra keep-set. */
    fun encodeValue(value: String): String = percentEncode(value, "-._~")

    /** The edition's path segment in `/q/{p}/` and its app-open scheme. */
    enum class Edition(val path: String, val scheme: String) {
        /** `…/q/z/`: Zotero. */
        ZOTERO("z", "bradania-zotero"),
        /** `…/q/m/`: Mendeley, this app's own edition. */
        MENDELEY("m", "bradania-mendeley"),
        /** `…/q/r/`: Bradania Read. */
        READ("r", "bradania-read");

        // ofPath compares the exact segment text, so only lowercase z, m or r resolve; the PATH
        // regex already limits parse to those three letters.
        companion object {
            /** The edition of a `/q/{p}/` path segment, or `null` for an unknown one. */
            fun ofPath(path: String): Edition? = entries.firstOrNull { it.path == path }
        }
    }

    /** One link's fields: the address plus quote, citation head and DOI. */
    data class Source(
        val edition: Edition,
        val doc: String,
        val page: Int,
        val file: String? = null,
        val group: String? = null,
        val ann: String? = null,
        val q: String? = null,
        val cite: String? = null,
        val doi: String? = null,
    )

    /**
     * The normalized, truncated quote: NFC, then [WHITESPACE] runs to a single space, trimmed of
     * U+0020, then cut to [QUOTE_HEAD_MAX] code points.
     */
    fun quoteHead(text: String): String {
        /**
         * NFC comes first, so a decomposed e plus combining accent and a precomposed é give the
         * same head. Whitespace folding runs after that, so a run such as tab plus NBSP becomes
         * one space. Only U+0020 needs trimming, because every folded run is already that
         * character.
         */
        val normalized = Normalizer.normalize(text, Normalizer.Form.NFC).replace(WHITESPACE, " ").trim(' ')
        /**
         * The length is counted in code points, not chars, so a surrogate pair counts once and is
         * never split at the cut.
         */
        if (normalized.codePointCount(0, normalized.length) <= QUOTE_HEAD_MAX) return normalized
        /**
         * offsetByCodePoints gives the char index just past the 60th code point; with one
         * surrogate-pair emoji among the first 60, end is 61.
         */
        val end = normalized.offsetByCodePoints(0, QUOTE_HEAD_MAX)
        /**
         * A cut can land just after a space, so the head is trimmed again. It can therefore be
         * shorter than QUOTE_HEAD_MAX.
         */
        return normalized.substring(0, end).trimEnd(' ')
    }

    /**
     * The `https://bradania.com/q/{p}/#…` link. The fragment has a fixed order, `v`=1, `doc`, `file`,
     * `group`, `page`, `ann`, `q`, `cite`, `doi`, joined by `&`; empty values omit their key. `q` is run
     * through [quoteHead] again.
     */
    fun link(source: Source): String = buildString {
        // `v` always comes first, and the other keys follow in a fixed order, so equal sources
        // give equal links.
        append(ORIGIN).append("/q/").append(source.edition.path).append("/#v=").append(VERSION)
        // doc is written unconditionally, unlike the optional keys, so an empty doc gives "doc=",
        // which parse would then reject.
        append("&doc=").append(encodeValue(source.doc))
        // An empty string is treated like null and leaves the key out, so parse cannot tell the
        // two apart.
        source.file?.takeIf { it.isNotEmpty() }?.let { append("&file=").append(encodeValue(it)) }
        source.group?.takeIf { it.isNotEmpty() }?.let { append("&group=").append(encodeValue(it)) }
        // Pages are 1-based; anything lower becomes 1.
        append("&page=").append(source.page.coerceAtLeast(1))
        source.ann?.takeIf { it.isNotEmpty() }?.let { append("&ann=").append(encodeValue(it)) }
        // The quote is normalized before the emptiness check, so a whitespace-only quote omits
        // `q`.
        source.q?.let(::quoteHead)?.takeIf { it.isNotEmpty() }?.let { append("&q=").append(encodeValue(it)) }
        source.cite?.takeIf { it.isNotEmpty() }?.let { append("&cite=").append(encodeValue(it)) }
        // cite and doi are written as passed with no normalization; forPassage is where doi goes
        // through doiValue.
        source.doi?.takeIf { it.isNotEmpty() }?.let { append("&doi=").append(encodeValue(it)) }
    }

    /**
     * Parse a full Bradania link. The scheme is `https` or `http`, case-insensitively; the host must be
     * in [HOSTS] after dropping userinfo and port and lowercasing; the path must match [PATH]. The
     * fragment is split on `&`; the first occurrence of a key wins, and a value that does not decode
     * rejects the link. `doc` is required; a missing or non-positive `page` becomes 1.
     */
    fun parse(link: String): Source? {
        // Surrounding whitespace is dropped, so a pasted link with a trailing newline still
        // parses.
        val candidate = link.trim()
        // A link without `://` has no scheme and is rejected.
        val schemeEnd = candidate.indexOf("://").takeIf { it >= 0 } ?: return null
        val scheme = candidate.substring(0, schemeEnd)
        // Any other scheme is rejected, including the app-open schemes appLink writes, so an
        // appLink URL never parses here.
        if (!scheme.equals("https", true) && !scheme.equals("http", true)) return null
        val afterScheme = candidate.substring(schemeEnd + "://".length)
        // The authority ends at the first `/`, `?` or `#`, so a host followed straight by `#`
        // still parses.
        val authorityEnd = afterScheme.indexOfFirst { it == '/' || it == '?' || it == '#' }
            .let { if (it < 0) afterScheme.length else it }
        val authority = afterScheme.substring(0, authorityEnd)
        // Path, query and fragment: everything after the authority.
        val origin = afterScheme.substring(authorityEnd)
        val host = authority.substringAfterLast('@').substringBefore(':').lowercase()
        // HOSTS holds only the two exact names, so any subdomain other than www is rejected.
        if (host !in HOSTS) return null
        val withoutFragment = origin.substringBefore('#')
        // An empty path becomes "/", which fails PATH, so a bare origin without `/q/{p}/` is
        // rejected.
        val path = withoutFragment.substringBefore('?').ifEmpty { "/" }
        // "/q/m" without the trailing slash also matches. The captured letter is always z, m or r,
        // so ofPath resolves it, while an unmatched path returns null.
        val edition = PATH.matchEntire(path)?.groupValues?.get(1)?.let { Edition.ofPath(it) } ?: return null
        // Fields come only from the fragment. A `?` query before the `#` is ignored.
        val query = origin.substringAfter('#', "")
        // The first occurrence of a key wins; later ones are skipped without decoding.
        val fields = HashMap<String, String>()
        // Splitting on "&" keeps empty pieces from "&&" or a trailing "&", which the next line
        // skips.
        for (pair in query.split('&')) {
            if (pair.isEmpty()) continue
            // The key itself is not decoded, so a percent-encoded key never matches doc or any
            // other known key.
            val key = pair.substringBefore('=')
            // A repeated key is skipped before decoding, so a broken later duplicate does not
            // reject the link.
            if (key in fields) continue
            // A key without `=` is stored as empty, so it still claims the key and later reads as
            // absent.
            fields[key] = if ('=' in pair) decode(pair.substringAfter('=')) ?: return null else ""
        }
        // `doc` may not be missing or empty. Every other field falls back to null, or to 1 for
        // `page`.
        val doc = fields["doc"].orEmpty().emptyToNull() ?: return null
        // leadingInt reads "12abc" as 12 and "abc" as null, so a non-numeric page falls back to 1;
        // zero and negatives are lifted to 1 below.
        val page = fields["page"].orEmpty().leadingInt() ?: 1
        return Source(
            edition = edition,
            doc = doc,
            page = if (page >= 1) page else 1,
            file = fields["file"].orEmpty().emptyToNull(),
            group = fields["group"].orEmpty().emptyToNull(),
            ann = fields["ann"].orEmpty().emptyToNull(),
            q = fields["q"].orEmpty().emptyToNull(),
            cite = fields["cite"].orEmpty().emptyToNull(),
            doi = fields["doi"].orEmpty().emptyToNull(),
        )
    }

    /**
     * App-open scheme URL for a [Source]: `bradania-{edition}://open?doc=…&file=…&group=…&page=…&ann=…&q=…[&via=…]`.
     * `cite` and `doi` are not carried. [via] names where the link came from and is left out when empty.
     */
    fun appLink(source: Source, via: String = DOC_VIA): String {
        val query = buildString {
            // doc leads the query here and no version key is written, unlike the fragment link
            // builds.
            append("doc=").append(encodeValue(source.doc))
            source.file?.takeIf(String::isNotEmpty)?.let { append("&file=").append(encodeValue(it)) }
            source.group?.takeIf(String::isNotEmpty)?.let { append("&group=").append(encodeValue(it)) }
            append("&page=").append(source.page.coerceAtLeast(1))
            source.ann?.takeIf(String::isNotEmpty)?.let { append("&ann=").append(encodeValue(it)) }
            // Here the emptiness check runs before quoteHead, so a q of only spaces still writes
            // "q=" with an empty value, unlike in link.
            source.q?.takeIf(String::isNotEmpty)?.let { append("&q=").append(encodeValue(quoteHead(it))) }
            // An empty `via` is left out.
            if (via.isNotEmpty()) append("&via=").append(encodeValue(via))
        }
        // The edition picks the scheme, so a link of another edition opens that edition's app.
        return "${source.edition.scheme}://open?$query"
    }

    /**
     * The place a link opens in this app, with the page turned 0-based; null when the link does not
     * parse or belongs to another edition.
     */
    fun place(link: String): NotesLink.Place? {
        // parse does all the validation, so an unknown host, a wrong path or an undecodable value
        // also gives null here.
        val source = parse(link) ?: return null
        // own is only READ or ZOTERO, so a "/q/m/" link never matches and always gives null here.
        return if (source.edition == own) {
            // Page is at least 1 after parsing, so the 0-based index is never negative.
            NotesLink.Place(source.doc, source.file, source.group, source.page - 1, source.ann, null)
        } else {
            null
        }
    }

    /**
     * The link for a passage at the 0-based [pageIndex], or null without a [documentId]. A `local:`
     * document is linked only for [Edition.READ], and then without `file` and `group`; [doi] goes
     * through [doiValue].
     */
    fun forPassage(
        documentId: String?,
        fileId: String?,
        groupId: String?,
        pageIndex: Int,
        annotationKey: String?,
        quote: String?,
        cite: String? = null,
        doi: String? = null,
        edition: Edition = own,
    ): String? {
        // takeUnless on null-or-empty rejects both null and "", so an empty id gives no link.
        val doc = documentId.takeUnless { it.isNullOrEmpty() } ?: return null
        // A `local:` document id has no meaning outside the Read edition, so no link is made for
        // it there.
        if (doc.startsWith(LOCAL_PREFIX) && edition != Edition.READ) return null
        // A negative index is raised to 0 first, so -5 becomes page 1.
        val page = pageIndex.coerceAtLeast(0) + 1
        // A local document carries no file or group.
        val localDoc = doc.startsWith(LOCAL_PREFIX)
        // The DOI is normalized here, before [link]. An invalid one is dropped instead of written.
        return link(Source(edition, doc, page, file = fileId.takeIf { !localDoc }, group = groupId.takeIf { !localDoc }, ann = annotationKey, q = quote, cite = cite, doi = doiValue(doi)))
    }

    /** The [parts] as HTML with the citation linked to [link] and line breaks as `<br>`; null without a link or a citation. */
    fun html(parts: CitationQuote.Parts, link: String?): String? {
        // Lead and tail may be empty; only the citation must have content, because it becomes the
        // anchor text.
        if (link.isNullOrEmpty() || parts.citation.isEmpty()) return null
        // The link is HTML-escaped for the attribute, while the citation, lead and tail are used
        // as HTML already.
        val anchor = "<a href=\"${StyledText.escapeHTML(link)}\">${parts.citation.html}</a>"
        // Line breaks are replaced after joining, so newlines in all three parts become `<br>`.
        return (parts.lead.html + anchor + parts.tail.html).replace("\n", "<br>")
    }

    /** The citation head `cite` carries for [request]'s record. */
    fun citeOf(request: CiteRequest): String? = citeOf(request.record)

    /**
     * The citation head of a record: one family name, `Name & Name` for two, `Name et al.` for more,
     * then `, year` when the year is known. Null without any family name.
     */
    fun citeOf(record: CiteRecord): String? {
        // Blank family names are removed before counting. Three authors with one blank name read
        // "A & B".
        val family = record.authors.map { it.family.trim() }.filter { it.isNotEmpty() }
        // Smith, Jones and Lee give "Smith et al."; with year 2020 the head is "Smith et al.,
        // 2020".
        val names = when (family.size) {
            0 -> return null
            1 -> family[0]
            2 -> "${family[0]} & ${family[1]}"
            else -> "${family[0]} et al."
        }
        // Without a year the names are returned with no trailing comma.
        val year = record.year ?: return names
        return "$names, $year"
    }

    /** The bare, lowercased DOI without any [DOI_PREFIXES] prefix, or null unless it looks like `10.…/…`. */
    fun doiValue(doi: String?): String? {
        // Whitespace-only input trims to empty and returns null, like a null DOI.
        val trimmed = doi?.trim()?.takeUnless(String::isEmpty) ?: return null
        // Only one prefix is stripped, and the list order decides which. Spaces and tabs left
        // after the prefix are trimmed before lowercasing.
        val value = (DOI_PREFIXES.firstOrNull { trimmed.startsWith(it, ignoreCase = true) }
            ?.let { trimmed.substring(it.length) } ?: trimmed)
            .trim(' ', '\t').lowercase()
        // "DOI:10.1/X" loses "DOI:" case-insensitively and lowercases to "10.1/x"; its slash is at
        // index 4, below lastIndex 5, so it passes.
        val slash = value.indexOf('/')
        // The first `/` must exist and must not be the last character. "10.1000/abc" passes, while
        // "10.1000/" and "10.1000" give null.
        return value.takeIf { it.startsWith("10.") && slash in 0 until value.lastIndex }
    }

    /**
     * Leading integer of a value the way `atoi` reads one: leading whitespace, an optional sign, then
     * the digit run; `null` when no digit follows. Overflow gives [Int.MAX_VALUE], negated for `-`.
     */
    private fun String.leadingInt(): Int? {
        // Only leading whitespace is skipped and anything after the digit run is ignored, so "
        // +3", "3a" and "3 " all give 3.
        val s = trimStart()
        var i = 0
        val negative = s.startsWith('-')
        // A sign is consumed at most once, so "--3" has no digit after the first "-" and returns
        // null.
        if (s.startsWith('-') || s.startsWith('+')) i++
        val digitStart = i
        while (i < s.length && s[i] in '0'..'9') i++
        if (i == digitStart) return null
        // A digit run too long for an Int saturates. "99999999999" gives Int.MAX_VALUE, and with
        // `-` it gives -Int.MAX_VALUE, which [parse] then raises to 1.
        val saturated = s.substring(digitStart, i).toIntOrNull() ?: Int.MAX_VALUE
        return if (negative) -saturated else saturated
    }

    /** Percent-decodes [value] as UTF-8, other characters taken literally; null on a broken `%HH` or invalid UTF-8. */
    private fun decode(value: String): String? {
        // Without a `%` the value is returned unchanged. A `+` is kept as `+` and never turned
        // into a space.
        if ('%' !in value) return value
        // The initial size is only a starting capacity; the stream grows when literal multi-byte
        // text needs more.
        val bytes = ByteArrayOutputStream(value.length)
        var i = 0
        while (i < value.length) {
            // Each escape adds exactly one byte, so "%C3%A9" writes two bytes that the final
            // decode joins into é.
            if (value[i] == '%') {
                // A `%` needs two hex digits after it. `%4` at the end or `%G1` returns null
                // rather than keeping the `%` as is.
                val hi = value.getOrNull(i + 1)?.digitToIntOrNull(16) ?: return null
                val lo = value.getOrNull(i + 2)?.digitToIntOrNull(16) ?: return null
                // The two hex digits form one byte: "%2F" writes 0x2F.
                bytes.write((hi shl 4) or lo)
                i += 3
            } else {
                // Characters outside an escape are written as their UTF-8 bytes into the same
                // buffer, so literal text and `%HH` bytes decode as one sequence. This lets a
                // multi-byte character be split between escapes and literals.
                bytes.write(String(Character.toChars(value.codePointAt(i))).toByteArray(Charsets.UTF_8))
                // charCount advances two chars past a surrogate pair, so the pair is encoded as
                // one code point rather than as two unpaired halves.
                i += Character.charCount(value.codePointAt(i))
            }
        }
        // The strict decoder rejects byte sequences that are not UTF-8, such as a lone `%C3`,
        // instead of replacing them. The caller then drops the whole link.
        return try {
            // A new decoder per call carries no state between values, and REPORT on both actions
            // makes decode throw instead of substituting U+FFFD.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes.toByteArray()))
                .toString()
        } catch (e: CharacterCodingException) {
            null
        }
    }

    private fun String.emptyToNull(): String? = takeUnless(String::isEmpty)
}
