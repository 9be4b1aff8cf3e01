package com.bradania.mendeley.export

import com.bradania.desktop.export.NotesLinkInbox
import com.bradania.mendeley.paperadd.ScoutAddInbox
import java.io.ByteArrayOutputStream

/**
 * Codec for the `bradania-mendeley://` note link.
 *
 * The shape is `bradania-mendeley://open?doc=..&file=..&group=..&page=..&ann=..`,
 * where `page` is 1-based. Only `doc` is required. The query values are
 * percent-encoded with the ASCII unreserved set.
 */
object NotesLink {

    /** URL scheme. */
    const val SCHEME = "bradania-mendeley"

    /** The link's only authority. */
    const val ACTION = "open"

    /** Longest link [place] will read. */
    private const val MAX_LINK = 4096

    /**
     * Builds the absolute link for a place, or null when there is no document id.
     * [pageIndex] is 0-based; `page` is 1-based.
     */
    fun url(documentId: String?, fileId: String?, groupId: String?, pageIndex: Int, annotationId: String?): String? {
        // An empty id counts as missing, so a link never carries an empty doc, which place would
        // reject anyway.
        if (documentId.isNullOrEmpty()) return null
        val query = ArrayList<String>(5)
        query += "doc=${encode(documentId)}"
        if (!fileId.isNullOrEmpty()) query += "file=${encode(fileId)}"
        if (!groupId.isNullOrEmpty()) query += "group=${encode(groupId)}"
        // The page is always written; a negative index is clamped first, so index 4 writes page=5
        // and index -3 writes page=1.
        query += "page=${pageIndex.coerceAtLeast(0) + 1}"
        if (!annotationId.isNullOrEmpty()) query += "ann=${encode(annotationId)}"
        return "$SCHEME://$ACTION?${query.joinToString("&")}"
    }

    /** [url] as the ` [↗](url)` Markdown tail, leading space included, or empty if there is none. */
    fun suffix(documentId: String?, fileId: String?, groupId: String?, pageIndex: Int, annotationId: String?): String =
        url(documentId, fileId, groupId, pageIndex, annotationId)?.let { " [↗]($it)" }.orEmpty()

    /**
     * Opens a link handed to the app: offered to the Scout add inbox first, and to the
     * notes-link inbox only if that did not take it. Returns whether one of them took it.
     */
    fun open(link: String): Boolean = ScoutAddInbox.receive(link) || NotesLinkInbox.receive(link)

    /** Whether [text] starts with the `bradania-mendeley:` scheme, ignoring case. */
    fun isOurs(text: String?): Boolean = text != null && text.startsWith("$SCHEME:", ignoreCase = true)

    /**
     * A place read back out of a link. [pageIndex] is 0-based; a missing or
     * unreadable `page` reads as the first page.
     */
    data class Place(
        val documentId: String,
        val fileId: String?,
        val groupId: String?,
        val pageIndex: Int,
        val annotationId: String?,
        /** Where the link came from (`via`), or null when it does not say. */
        val via: String? = null,
        /** The quoted passage (`q`), or null when the link carries none. */
        val quote: String? = null,
    ) {
        /** [pageIndex] under the name the reader's note sources use. */
        val page: Int get() = pageIndex

        val remoteAnnotationId: String? get() = annotationId

        /** True when the link was opened from a paper's document page. */
        val fromDocumentPage: Boolean get() = via == ParagraphLink.DOC_VIA
    }

    /**
     * Reads [link] back to the place it names, or null if it is not one of ours.
     * The scheme and the action are matched case-insensitively; the keys and
     * values are not. An unknown parameter is skipped.
     */
    fun place(link: String?): Place? {
        // The length cap limits the work spent on arbitrary pasted text before any scanning.
        if (link == null || link.length > MAX_LINK) return null
        val prefix = "$SCHEME://"
        if (!link.startsWith(prefix, ignoreCase = true)) return null
        val rest = link.substring(prefix.length)
        // The action runs up to the first '/', '?' or '#'; with none of them, the whole rest is
        // the action.
        val delimiter = rest.indexOfFirst { it == '/' || it == '?' || it == '#' }
        val action = if (delimiter < 0) rest else rest.substring(0, delimiter)
        if (!action.equals(ACTION, ignoreCase = true)) return null
        val queryStart = rest.indexOf('?', delimiter.coerceAtLeast(0))
        val queryEnd = rest.indexOf('#', delimiter.coerceAtLeast(0)).let { if (it < 0) rest.length else it }
        // A '?' that only appears after the '#' belongs to the fragment, so the query is then
        // empty.
        val query = if (queryStart < 0 || queryStart > queryEnd) "" else rest.substring(queryStart + 1, queryEnd)
        val params = query.split('&').mapNotNull { pair ->
            val equals = pair.indexOf('=')
            // A pair without '=' is dropped; key and value are decoded apart, so an encoded '='
            // stays inside the value.
            if (equals < 0) null else decode(pair.substring(0, equals)) to decode(pair.substring(equals + 1))
        }
        // The first occurrence of a key wins, and an empty value reads as absent.
        fun value(name: String): String? = params.firstOrNull { it.first == name }?.second?.ifEmpty { null }
        val doc = value("doc") ?: return null
        // A non-numeric page reads as 1, and 0 or below is raised to 1, so pageIndex is never
        // negative.
        val page = value("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        return Place(
            documentId = doc,
            fileId = value("file"),
            groupId = value("group"),
            pageIndex = page - 1,
            annotationId = value("ann"),
            via = value("via"),
            quote = value("q"),
        )
    }

    private const val HEX = "0123456789ABCDEF"

    /**
     * Percent-encodes [value] for a query component. The unreserved ASCII set —
     * `A-Za-z0-9 - . _ ~` — passes; every other byte of its UTF-8 form is `%`
     * plus two uppercase hex digits.
     */
    internal fun encode(value: String): String = buildString(value.length + 8) {
        for (byte in value.toByteArray(Charsets.UTF_8)) {
            // Masking to 0..255 keeps the bytes of multibyte characters non-negative; the ASCII
            // check matters because isLetterOrDigit also accepts non-ASCII letters. Example: "é"
            // is bytes C3 A9, written %C3%A9.
            val c = byte.toInt().and(0xFF).toChar()
            if (c.isLetterOrDigit() && c.code < 0x80 || c == '-' || c == '.' || c == '_' || c == '~') {
                append(c)
            } else {
                append('%')
                append(HEX[byte.toInt().ushr(4).and(0xF)])
                append(HEX[byte.toInt().and(0xF)])
            }
        }
    }

    /** Reverses [encode], and leaves a `%` that does not name a byte alone. */
    private fun decode(value: String): String {
        // Text with no '%' has nothing to decode and is returned as is.
        if ('%' !in value) return value
        val bytes = ByteArrayOutputStream(value.length)
        var i = 0
        var run = 0
        fun flush(end: Int) {
            // Literal runs are turned back into UTF-8 bytes so they join the decoded bytes in one
            // buffer.
            if (end > run) bytes.write(value.substring(run, end).toByteArray(Charsets.UTF_8))
        }
        while (i < value.length) {
            if (value[i] == '%' && i + 2 < value.length) {
                val hi = Character.digit(value[i + 1], 16)
                val lo = Character.digit(value[i + 2], 16)
                if (hi >= 0 && lo >= 0) {
                    flush(i)
                    bytes.write(hi shl 4 or lo)
                    i += 3
                    run = i
                    continue
                }
            }
            i++
        }
        flush(value.length)
        // Decoding the whole buffer once lets a character split over several escapes, such as
        // %C3%A9, come back whole.
        return String(bytes.toByteArray(), Charsets.UTF_8)
    }
}
