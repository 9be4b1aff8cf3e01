package com.bradania.zotero.zotero

import java.io.ByteArrayOutputStream
import kotlin.math.abs
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Reads Zotero note markup. A citation attribute is a percent-encoded JSON object whose
 * `citationItems` each carry `uris` (or a single `uri`), an optional `locator` and `label`
 * (a named section — chapter, figure…).
 * A highlight attribute is a percent-encoded JSON object carrying the annotation key, its
 * `position` page index and the parent PDF's `attachmentURI`.
 *
 * [ZoteroLink] parses `zotero://open-pdf` and `zotero://select` deep links into the item
 * key, library and zero-based PDF page.
 */
object ThemeNoteHtmlZotero {

    /**
     * A citation's targets within Zotero, with its rendered text and an optional link or
     * highlight it points at.
     */
    data class Citation(
        val items: List<Item>,
        val shown: String,
        var link: ZoteroLink? = null,
        val highlight: Highlight? = null,
    ) {
        /** One bracketed Zotero reference. */
        data class Item(val itemKey: String, val groupId: String?, val locator: String?, val label: String?)

        /** The first item's source, taken from the link or else from the highlight. */
        val source: ThemeZoteroNote.Source?
            get() {
                val first = items.firstOrNull() ?: return null
                /**
                 * A link takes precedence over any highlight; its item key and group fall back to
                 * the first item's when the link leaves them out.
                 */
                link?.let { linked ->
                    return ThemeZoteroNote.Source(
                        documentId = linked.itemKey ?: first.itemKey,
                        page = linked.page ?: 0,
                        fileId = linked.fileKey,
                        groupId = linked.groupId ?: first.groupId,
                        remoteAnnotationId = linked.annotationKey,
                    )
                }
                /**
                 * With neither a link nor a highlight there is no source, even when items exist.
                 */
                val highlight = highlight ?: return null
                return ThemeZoteroNote.Source(
                    documentId = first.itemKey,
                    page = highlight.pageIndex ?: 0,
                    fileId = highlight.attachmentKey,
                    groupId = first.groupId,
                    remoteAnnotationId = highlight.annotationKey,
                )
            }
    }

    /** A highlight's Zotero target and page. */
    data class Highlight(val attachmentKey: String?, val annotationKey: String?, val pageIndex: Int?)

    /** A Zotero deep link's library scope and target. */
    data class ZoteroLink(
        val groupId: String? = null,
        val fileKey: String? = null,
        val itemKey: String? = null,
        val page: Int? = null,
        val annotationKey: String? = null,
    ) {
        companion object {
            fun parse(href: String): ZoteroLink? {
                // A colon at position zero means an empty scheme, so the href is rejected.
                href.indexOf(':').takeIf { it > 0 } ?: return null
                val scheme = href.substringBefore(':')
                if (!scheme[0].isAsciiLetter()) return null
                if (!scheme.all { it.isAsciiLetter() || it in '0'..'9' || it == '+' || it == '-' || it == '.' }) {
                    return null
                }
                scheme.equals("zotero", ignoreCase = true) || return null
                val authorityAndRest = href.substringAfter(':')
                authorityAndRest.startsWith("//") || return null
                val authority = authorityAndRest.substring(2)
                val authorityEnd = authority.indexOfFirst { it == '/' || it == '?' || it == '#' }
                    .takeIf { it >= 0 } ?: authority.length
                // Drop any user info, and the port unless the host is a bracketed literal.
                val hostPart = authority.substring(0, authorityEnd).substringAfterLast('@')
                // The host is percent-decoded and lowercased before comparing, so "Open-PDF" or
                // "%73elect" still match.
                val host = percentDecode(
                    if (hostPart.startsWith("[")) hostPart else hostPart.substringBefore(':')
                ).lowercase()
                if (host != "open-pdf" && host != "select") return null
                // Everything after the authority is the path, query and fragment; the fragment is
                // discarded next.
                val value = authority.substring(authorityEnd)
                val target = value.substringBefore('#')
                val pathText = percentDecode(target.substringBefore('?'))
                val query = target.substringAfter('?', "")
                val segments = pathText.split('/').filter(String::isNotEmpty)
                var index = 0
                val group = when {
                    // "library" means the user's own library: there is no group id, and "items" is
                    // expected at segment 1.
                    segments.firstOrNull() == "library" -> { index = 1; null }
                    // "groups" needs an id segment; the key then sits two segments further on,
                    // after "items".
                    segments.firstOrNull() == "groups" && segments.size >= 2 -> {
                        index = 2
                        segments[1]
                    }
                    else -> return null
                }
                if (segments.getOrNull(index) != "items") return null
                val key = segments.getOrNull(index + 1)?.takeIf(String::isNotEmpty) ?: return null
                val parameters = HashMap<String, String>()
                // Parameters without '=' are ignored.
                query.split('&').forEach { item ->
                    val separator = item.indexOf('=')
                    // The first occurrence of a repeated parameter wins.
                    if (separator >= 0) parameters.putIfAbsent(
                        percentDecode(item.substring(0, separator)),
                        percentDecode(item.substring(separator + 1)),
                    )
                }
                // A select link names an item, not a file, so the key goes to itemKey and any page
                // is ignored.
                if (host == "select") return ZoteroLink(groupId = group, itemKey = key)
                // The link's page is one-based; the stored page is zero-based.
                val page = parameters["page"]?.toIntOrNull()?.let { maxOf(0, it - 1) }
                return ZoteroLink(
                    groupId = group,
                    fileKey = key,
                    page = page,
                    annotationKey = parameters["annotation"].orEmpty().takeIf(String::isNotEmpty),
                )
            }

            private fun Char.isAsciiLetter(): Boolean = this in 'a'..'z' || this in 'A'..'Z'
        }
    }

    /** The items a citation attribute lists, or null when it is malformed or names none. */
    fun citation(attribute: String): List<Citation.Item>? {
        val node = json(attribute) ?: return null
        val items = node.opt("citationItems") as? JSONArray ?: return null
        val out = ArrayList<Citation.Item>()
        for (index in 0 until items.length()) {
            // A single non-object entry makes the whole attribute malformed, unlike an entry
            // without a usable URI, which is only skipped.
            val object_ = items.opt(index) as? JSONObject ?: return null
            val uris = object_.opt("uris")?.strings()
                ?: (object_.opt("uri") as? String)?.let { listOf(it) }
                ?: emptyList()
            // The first URI in the Zotero item form wins. An entry with none is dropped, so the
            // result can be empty and then null.
            val target = uris.firstNotNullOfOrNull { itemUri(it) } ?: continue
            val locator = when (val raw = object_.opt("locator")) {
                is String -> raw
                is Boolean -> if (raw) "1" else "0"
                is Number -> numberText(raw)
                else -> null
            }?.trim()?.takeIf(String::isNotBlank)
            val label = object_.opt("label") as? String
            out += Citation.Item(target.first, target.second, locator, label)
        }
        return out.takeIf { it.isNotEmpty() }
    }

    /** The highlight a note attribute carries, or null when it is not a JSON object. */
    fun highlight(attribute: String): Highlight? {
        val node = json(attribute) ?: return null
        val attachmentKey = (node.opt("attachmentURI") as? String)?.let { uri -> itemUri(uri)?.first }
        // The page index may arrive as a number or a boolean. Any other type leaves it null.
        val pageIndex = (node.opt("position") as? JSONObject)?.opt("pageIndex")?.let { raw ->
            when (raw) {
                is Boolean -> if (raw) 1 else 0
                is Number -> raw.toInt()
                else -> null
            }
        }
        return Highlight(attachmentKey, node.opt("annotationKey") as? String, pageIndex)
    }

    /**
     * A citation rendered as a Markdown `[@key, p. 5]` reference. [keys] maps each Zotero
     * item to its citation key; an item it does not know falls back to the rendered text.
     */
    fun markdown(citation: Citation, keys: Map<String, String?>): String {
        val parts = ArrayList<String>()
        for (item in citation.items) {
            // One unmapped item abandons the whole bracket and returns the rendered text. When
            // that text is blank, the result is "[@ITEMKEY]" for the unmapped item.
            val key = keys[item.itemKey] ?: return citation.shown.trim().ifEmpty { "[@${item.itemKey}]" }
            val locator = locatorText(item)
            parts += if (locator != null) "@$key, $locator" else "@$key"
        }
        return "[" + parts.joinToString("; ") + "]"
    }

    // "p. 5" or "pp. 5-7" for a page, else "chap. 4" / "sec. 2".
    fun locatorText(item: Citation.Item): String? {
        val locator = item.locator ?: return null
        val name = item.label?.lowercase()?.takeIf(String::isNotEmpty)
        // Without a label the locator is shown bare, for example "5".
        if (name == null) return locator
        return if (name == "page") {
            if (locator.startsWith("p.") || locator.startsWith("pp.")) locator
            else "${if (locator.any { it in "\u2013-\u2014," }) "pp." else "p."} $locator"
        } else "${labelAbbreviations[name] ?: name} $locator"
    }

    /**
     * Splits a typed locator into the number and a "page" label when it starts with `p.` or
     * `pp.`; otherwise the trimmed text is returned with no label.
     */
    fun locatorParts(text: String): Pair<String, String?> {
        val value = text.trim()
        for (marker in listOf("pp.", "p.")) {
            if (value.startsWith(marker)) {
                // A bare "p." or "pp." with nothing after it is returned whole with no label.
                return value.substring(marker.length).trim().takeIf(String::isNotEmpty)?.let { it to "page" } ?: value to null
            }
        }
        return value to null
    }

    /** The Zotero key and owning group from a `.../items/KEY` URI, or null when it is not one. */
    fun itemUri(uri: String): Pair<String, String?>? {
        val match = uriForm.matchEntire(uri) ?: return null
        // Only a group URI yields a library id; a user URI gives null.
        return match.groupValues[3] to match.groupValues[1].takeIf { it == "groups" }?.let { match.groupValues[2] }
    }

    /**
     * Keys must be ASCII alphanumerics, and the URI must end at the key with no trailing slash or
     * query.
     */
    private val uriForm = Regex("""^https?://(?:www\.)?zotero\.org/(users|groups)/([^/]+)/items/([A-Za-z0-9]+)$""")

    private val labelAbbreviations = mapOf(
        "chapter" to "chap.", "figure" to "fig.", "section" to "sec.", "volume" to "vol.",
        "line" to "l.", "note" to "n.", "paragraph" to "para.", "table" to "tbl.",
        "column" to "col.", "verse" to "v.", "book" to "bk.", "part" to "pt.",
    )

    private fun json(encoded: String): JSONObject? = try {
        val tokenizer = JSONTokener(percentDecode(encoded))
        // Only a JSON object is accepted. An array or scalar at top level yields null.
        val value = tokenizer.nextValue() as? JSONObject ?: return null
        // Trailing non-whitespace after the object rejects the whole attribute. nextClean returns
        // 0 only at end of input.
        value.takeIf { tokenizer.nextClean() == 0.toChar() }
    } catch (_: Throwable) {
        null
    }

    // The array's strings, or null when it is not an array or holds a non-string.
    private fun Any.strings(): List<String>? {
        val array = this as? JSONArray ?: return null
        val out = ArrayList<String>(array.length())
        // One non-string element makes the whole list null, so the caller falls back to "uri".
        for (i in 0 until array.length()) out += (array.opt(i) as? String) ?: return null
        return out
    }

    private fun numberText(value: Number): String {
        val double = value.toDouble()
        return when (value) {
            is Int, is Long -> double.toLong().toString()
            else -> {
                // Integral doubles print without ".0", for example 12.0 gives "12". The 1e15 bound
                // keeps the long conversion exact, and larger or fractional values keep their own
                // text.
                if (double == floor(double) && double.isFinite() && abs(double) < 1e15) {
                    double.toLong().toString()
                } else {
                    value.toString()
                }
            }
        }
    }

    /** Decodes URL percent-escapes as UTF-8, leaving malformed octets untouched. */
    fun percentDecode(value: String): String {
        // Without a '%' there is nothing to decode, so the input is returned unchanged.
        if ('%' !in value) return value
        val bytes = value.toByteArray(Charsets.UTF_8)
        val output = ByteArrayOutputStream(bytes.size)
        var index = 0
        while (index < bytes.size) {
            // An escape needs two more bytes. A '%' too close to the end is copied literally.
            val digits = if (bytes[index] == '%'.code.toByte() && index + 2 < bytes.size) {
                bytes[index + 1].hex() to bytes[index + 2].hex()
            } else {
                -1 to -1
            }
            // Invalid hex such as "%zG" leaves the '%' in place and decoding resumes at the next
            // byte.
            if (digits.first >= 0 && digits.second >= 0) {
                output.write((digits.first shl 4) or digits.second)
                index += 3
            } else {
                output.write(bytes[index].toInt())
                index += 1
            }
        }
        // Decoded bytes are reassembled as UTF-8, so "%C3%A9" becomes "é". Invalid sequences
        // become replacement characters.
        return output.toByteArray().toString(Charsets.UTF_8)
    }

    /**
     * Non-ASCII bytes are negative and fall outside every range, so they are never hex digits.
     */
    private fun Byte.hex(): Int = when (toInt().toChar()) {
        in '0'..'9' -> toInt() - '0'.code
        in 'a'..'f' -> toInt() - 'a'.code + 10
        in 'A'..'F' -> toInt() - 'A'.code + 10
        else -> -1
    }
}
