package com.bradania.zotero.export

import java.io.ByteArrayOutputStream

/**
 * The deep-link back into the app that exported notes carry on every note. `doc` is the
 * document id; the optional file, group, page and annotation fields locate the note inside it.
 */
object NotesLink {
    /** Scheme of the exported back-link. */
    const val SCHEME = "bradania-zotero"

    /** Host/action. */
    const val ACTION = "open"

    /**
     * The back-link for [annotation] in [documentId]. `null` when the note has no document
     * (nothing for the link to open); empty optional fields are left out.
     */
    fun url(
        documentId: String?,
        fileId: String?,
        groupId: String?,
        pageIndex: Int,
        annotation: String?,
    ): String? {
        // An empty id is treated like null, so no link is ever built without a document.
        if (documentId.isNullOrEmpty()) return null
        val parts = buildList {
            add("doc=${encode(documentId)}")
            if (!fileId.isNullOrEmpty()) add("file=${encode(fileId)}")
            if (!groupId.isNullOrEmpty()) add("group=${encode(groupId)}")
            // A negative index is clamped to 0 before shifting, so the link page is always at
            // least 1; index 4 becomes "page=5".
            add("page=${pageIndex.coerceAtLeast(0) + 1}") // 1-based in the link
            if (!annotation.isNullOrEmpty()) add("ann=${encode(annotation)}")
        }
        return "$SCHEME://$ACTION?${parts.joinToString("&")}"
    }

    /**
     * A note's trailing back-link mark: `" [↗](url)"` when the note has a document, else `""`.
     */
    fun suffix(
        documentId: String?,
        fileId: String?,
        groupId: String?,
        pageIndex: Int,
        annotation: String?,
    ): String = url(documentId, fileId, groupId, pageIndex, annotation)?.let { " [↗]($it)" }.orEmpty()

    /** A place parsed back out of a back-link URL. */
    data class Place(
        val documentId: String,
        val fileId: String?,
        val groupId: String?,
        /** 0-based page index ([page - 1]); [url] wrote it 1-based. */
        val page: Int,
        val remoteAnnotationId: String?,
    )

    /** Parse a back-link URL; `null` when [link] isn't ours or lacks a document. */
    fun place(link: String): Place? {
        val text = link.trim()
        val schemeEnd = text.indexOf("://")
        if (schemeEnd < 0 || !text.substring(0, schemeEnd).equals(SCHEME, ignoreCase = true)) return null
        val rest = text.substring(schemeEnd + 3)
        // The host ends at the first '/', '?' or '#', or runs to the end when none appears.
        val hostEnd = rest.indexOfAny(charArrayOf('/', '?', '#')).let { if (it < 0) rest.length else it }
        if (!rest.substring(0, hostEnd).equals(ACTION, ignoreCase = true)) return null

        val values = HashMap<String, String>()
        val query = rest.substringAfter('?', "").substringBefore('#')
        for (pair in query.split('&')) {
            val key = pair.substringBefore('=')
            // The first occurrence of a key wins; later duplicates and pairs with no key are
            // skipped.
            if (key.isEmpty() || key in values) continue
            values[key] = decode(pair.substringAfter('=', ""))
        }
        fun value(name: String) = values[name]?.takeIf { it.isNotEmpty() }

        val documentId = value("doc") ?: return null
        // A missing, non-numeric or below-one page reads as page 1, so the 0-based index is never
        // negative.
        val page = value("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        return Place(documentId, value("file"), value("group"), page - 1, value("ann"))
    }

    // RFC 3986 unreserved characters survive; everything else is percent-encoded byte-wise.
    private const val HEX = "0123456789ABCDEF"

    private fun encode(value: String): String {
        val out = StringBuilder()
        for (byte in value.toByteArray(Charsets.UTF_8)) {
            // Each UTF-8 byte is handled alone, so a non-ASCII character becomes several escapes,
            // e.g. "é" is C3 A9 and encodes as "%C3%A9".
            val c = (byte.toInt() and 0xFF).toChar()
            if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c in "-._~") {
                out.append(c)
            } else {
                out.append('%').append(HEX[c.code shr 4]).append(HEX[c.code and 0xF])
            }
        }
        return out.toString()
    }

    // A malformed escape leaves the whole value undecoded.
    private fun decode(value: String): String {
        if ('%' !in value) return value
        val bytes = ByteArrayOutputStream()
        var i = 0
        while (i < value.length) {
            val c = value[i]
            if (c == '%') {
                val hex = value.substring(i + 1, minOf(i + 3, value.length))
                // A "%" followed by fewer than two hex digits, as in "a%2" or "a%zz", returns the
                // raw input rather than a partly decoded value.
                if (hex.length < 2 || hex.any { it !in '0'..'9' && it !in 'a'..'f' && it !in 'A'..'F' }) return value
                bytes.write(hex.toInt(16))
                i += 3
            } else {
                // Literal characters go back in as UTF-8 bytes so they join the decoded bytes into
                // one stream that is decoded once at the end.
                bytes.write(c.toString().toByteArray(Charsets.UTF_8))
                i += 1
            }
        }
        return bytes.toString(Charsets.UTF_8.name())
    }
}
