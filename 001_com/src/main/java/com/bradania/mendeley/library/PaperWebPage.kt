package com.bradania.mendeley.library

import com.bradania.mendeley.mendeley.MendeleyClient

import java.net.URI

/**
 * Which web page stands for a paper: its url field when that is a web page,
 * otherwise a doi.org address built from its DOI.
 */
object PaperWebPage {

    /** Where the page came from. */
    enum class Source(val wire: String) { URL("url"), DOI("doi") }

    /** What produced the open: a tap or the menu. */
    enum class Trigger(val wire: String) { TAP("tap"), MENU("menu") }

    /** The chosen page, and where it came from. */
    data class Address(val url: String, val source: Source)

    /** The page for a paper, or null when there is none worth opening. */
    fun of(doc: MendeleyClient.RemoteDocument): Address? = choose(doc.url, doc.doi)

    /**
     * Whether a tap on this paper opens its web page: it is known to have no
     * attached file and it has a page worth opening.
     */
    fun opensOnTap(doc: MendeleyClient.RemoteDocument): Boolean =
        doc.fileAttached == false && of(doc) != null

    /** Whether the error is the refusal for a paper with no attached PDF. */
    fun isNoFile(error: Throwable): Boolean =
        error is IllegalStateException && error.message == NO_FILE

    /**
     * Choose between the url field and the DOI.
     *
     * [url] wins when it is a web page; [doi] is the fallback.
     */
    fun choose(url: String?, doi: String?): Address? {
        val web = webUrl(url)
        if (web != null) return Address(web, Source.URL)
        val permalink = doiUrl(doi)
        if (permalink != null) return Address(permalink, Source.DOI)
        return null
    }

    /**
     * A url that is an address worth opening as a page: http or https, with an
     * authority. Anything else is not returned.
     *
     * The scheme is matched case-insensitively and returned lowercase.
     */
    fun webUrl(raw: String?): String? {
        if (raw == null) return null
        val url = raw.trim()
        if (url.isEmpty()) return null
        // No whitespace and no control characters anywhere in it.
        if (url.any { it.isWhitespace() || it.isISOControl() }) return null
        val colon = url.indexOf(':')
        // Zero or negative excludes both a missing colon and an empty scheme such as ":foo".
        if (colon <= 0) return null
        val scheme = url.substring(0, colon).lowercase()
        if (scheme != "http" && scheme != "https") return null
        val address = scheme + url.substring(colon)
        // A url that java.net.URI rejects as malformed is not treated as a page.
        val uri = runCatching { URI(address) }.getOrNull() ?: return null
        // A url with no authority is not a page that can be opened.
        if (uri.rawAuthority.isNullOrEmpty()) return null
        return address
    }

    /**
     * Strips a `doi:` prefix or a doi.org / dx.doi.org address from a DOI field.
     */
    private val doiPrefix =
        Regex("""^(?:doi:\s*|https?://(?:dx\.)?doi\.org/)""", RegexOption.IGNORE_CASE)

    /**
     * A https://doi.org address for a DOI field, or null unless what remains
     * after the prefix has the `10.<registrant>/<suffix>` shape.
     */
    fun doiUrl(raw: String?): String? {
        if (raw == null) return null
        // Trim again after stripping, because "doi: 10.1/x" leaves the inner space behind.
        val permalink = raw.trim().replace(doiPrefix, "").trim()
        // The doi field is free text, so the shape has to be proven, not assumed.
        if (!permalink.startsWith("10.") || '/' !in permalink) return null
        return "https://doi.org/${escapePath(permalink)}"
    }

    /**
     * Percent-encode for a URI path: every UTF-8 byte that is not an ASCII
     * letter, digit or path-allowed character becomes `%HH`.
     */
    private fun escapePath(text: String): String = buildString {
        for (raw in text.toByteArray(Charsets.UTF_8)) {
            // Mask to 0..255, because Kotlin bytes are signed and non-ASCII bytes would otherwise
            // be negative.
            val byte = raw.toInt() and 0xFF
            val char = byte.toChar()
            val unreserved = char in 'A'..'Z' || char in 'a'..'z' || char in '0'..'9' ||
                char in "-._~" || // unreserved
                char in "!\$&'()*+,;=" ||
                char in ":@/"
            // The byte < 0x80 test keeps a high byte from being taken as a Latin-1 letter, so "é"
            // (C3 A9) becomes "%C3%A9".
            if (byte < 0x80 && unreserved) {
                append(char)
            } else {
                // The high nibble then the low nibble, uppercase: 0x20 becomes "%20".
                append('%').append(HEX[byte shr 4]).append(HEX[byte and 0xF])
            }
        }
    }

    private const val HEX = "0123456789ABCDEF"

    // The exception message for a paper with no attached PDF.
    private const val NO_FILE = "no PDF attached"
}
