package com.bradania.mendeley.webdav

import java.io.ByteArrayOutputStream
import java.text.Normalizer
import java.time.OffsetDateTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import org.w3c.dom.Element

/**
 * A parsed WebDAV `multistatus` answer to a PROPFIND.
 */
class Multistatus private constructor(val entries: List<Entry>) {

    /** The entries other than the requested collection itself. */
    val children: List<Entry> get() = entries.filterNot(Entry::isRoot)

    override fun toString(): String = "Multistatus(${ entries.size } entries)"

    /** One `response` element of the body. */
    class Entry(
        val href: String,
        val hrefRaw: String,
        val isRoot: Boolean,
        val status: Int?,
        val isCollection: Boolean,
        val contentLength: Long?,
        val lastModified: Long?,
        val contentType: String?,
        val etag: String?,
        val displayName: String?,
    ) {
        /**
         * The trailing slash is trimmed first, so "/dav/dir/" gives "dir" and not an empty name.
         */
        val name: String get() = href.trimEnd('/').substringAfterLast('/')

        override fun toString(): String =
            "Entry(root=$isRoot, collection=$isCollection, length=$contentLength)"
    }

    companion object {
        /** The namespace every WebDAV element lives in. Matched by URI, so any prefix works. */
        const val DAV = "DAV:"

        /** Properties asked for when listing a collection. */
        val LISTING_PROPS: List<String> = listOf(
            "resourcetype",
            "displayname",
            "getcontentlength",
            "getlastmodified",
            "getcontenttype",
            "getetag",
        )

        /** What [Multistatus] needs for every file in a Depth:1 answer. */
        val ZOTERO_PROPS: List<String> = listOf(
            "getcontentlength",
        )

        /**
         * The body of a PROPFIND request for [props].
         */
        fun propfindBody(props: List<String> = ZOTERO_PROPS): String {
            // For example, ["getetag"] becomes "<getetag/>". The elements take the default
            // namespace declared on propfind, so they need no prefix.
            val names = props.joinToString(separator = "") { "<$it/>" }
            return "<propfind xmlns='$DAV'><prop>$names</prop></propfind>"
        }

        /**
         * @param requestPath path of the requested collection, exactly as it was requested.
         */
        fun parse(body: String, requestPath: String): Multistatus {
            // A body that does not parse, or whose root is not DAV multistatus, is rejected as a
            // bad 207 answer.
            val document = SafeXml.parse(body, true)
                ?.takeIf {
                    val root = it.documentElement
                    root?.namespaceURI == DAV && root.localName == "multistatus"
                } ?: throw WebDavError.BadResponse(207)
            // Decoding and NFC-normalizing the requested path the same way as each href lets a
            // precomposed request path match a server that answers in decomposed form, or the
            // reverse.
            val root = comparable(percentDecode(requestPath))
            val responses = document.getElementsByTagNameNS(DAV, "response")
            // Responses without an href, or outside the requested collection, are dropped.
            val entries = (0 until responses.length).mapNotNull { index ->
                entry(responses.item(index) as Element, root)
            }
            return Multistatus(entries)
        }

        private fun entry(response: Element, root: String): Entry? {
            val hrefRaw = child(response, "href")
                ?.let { SafeXml.leadingText(it).trim() }
                ?.let(::pathOf)
                ?: return null
            val href = percentDecode(hrefRaw)
            val path = comparable(href)
            val isRoot = path == root
            // The trailing slash keeps "/dav/ab" out when the root is "/dav/a". A request for "/"
            // gives an empty root, so every absolute href passes.
            if (!isRoot && !path.startsWith("$root/")) return null

            var displayName: String? = null
            var isCollection = false
            var contentLength: Long? = null
            var contentType: String? = null
            var etag: String? = null
            var lastModified: Long? = null

            SafeXml.elements(response).filter { it.isDav("propstat") }.forEach { stat ->
                val status = child(stat, "status")
                    ?.let { SafeXml.leadingText(it).let(::statusCode) } ?: 200
                // A propstat without a status line counts as 200. Any other status, such as 404
                // for a property the server lacks, leaves that property unset.
                if (status != 200) return@forEach
                val properties = child(stat, "prop") ?: return@forEach
                SafeXml.elements(properties).forEach { property ->
                    if (property.namespaceURI != DAV) return@forEach
                    val value = SafeXml.leadingText(property)
                    when (property.localName) {
                        "displayname" -> if (value.isNotEmpty()) displayName = value
                        "resourcetype" -> isCollection = child(property, "collection") != null
                        "getcontentlength" ->
                            value.trim().takeIf(String::isNotEmpty)?.let { contentLength = it.toLongOrNull() }
                        "getcontenttype" -> value.trim().takeIf(String::isNotEmpty)?.let { contentType = it }
                        "getetag" -> value.trim().takeIf(String::isNotEmpty)?.let { etag = it }
                        "getlastmodified" ->
                            value.trim().takeIf(String::isNotEmpty)?.let { lastModified = httpDate(it) }
                    }
                }
            }
            // This is the status of the whole response, not of a propstat, and is null when the
            // element is absent.
            val status = child(response, "status")?.let { statusCode(SafeXml.leadingText(it)) }
            return Entry(
                href = href,
                hrefRaw = hrefRaw,
                isRoot = isRoot,
                status = status,
                isCollection = isCollection,
                contentLength = contentLength,
                lastModified = lastModified,
                contentType = contentType,
                etag = etag,
                displayName = displayName,
            )
        }

        /**
         * Decodes percent escapes in a path. Escaped bytes are collected and decoded together
         * as UTF-8; a `%` not followed by two hex digits stays literal.
         */
        fun percentDecode(s: String): String {
            // Without a `%` there is nothing to decode, so the string is returned unchanged
            // without copying.
            if ('%' !in s) return s
            val bytes = ByteArrayOutputStream(s.length)
            var index = 0
            while (index < s.length) {
                val char = s[index]
                // This needs two more characters after the `%`; a trailing "%4" is copied as it
                // stands.
                if (char == '%' && index + 2 < s.length) {
                    val hi = hexDigit(s[index + 1])
                    val lo = hexDigit(s[index + 2])
                    if (hi >= 0 && lo >= 0) {
                        // Escaped bytes are gathered before decoding, so "%C3%A9" becomes one "é"
                        // and not two separate characters.
                        bytes.write(hi * 16 + lo)
                        index += 3
                        continue
                    }
                }
                val codePoint = s.codePointAt(index)
                // A literal `+` is a `+`; in a path it has no other meaning.
                bytes.write(String(Character.toChars(codePoint)).toByteArray(Charsets.UTF_8))
                index += Character.charCount(codePoint)
            }
            // Escapes that do not form valid UTF-8 come out as replacement characters rather than
            // raising an error.
            return bytes.toByteArray().toString(Charsets.UTF_8)
        }

        /** The value of one hex digit, or `-1` when the character is not one. */
        private fun hexDigit(c: Char): Int = when (c) {
            in '0'..'9' -> c - '0'
            in 'a'..'f' -> c - 'a' + 10
            in 'A'..'F' -> c - 'A' + 10
            else -> -1
        }

        /** Parses an RFC 1123 HTTP date, falling back to ISO-8601 with an offset. */
        fun httpDate(text: String): Long? =
            runCatching {
                ZonedDateTime.parse(text.trim(), DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant().toEpochMilli()
            }.getOrElse {
                // This fallback accepts values such as "2024-01-02T03:04:05Z". If neither format
                // parses, the result is null rather than an exception.
                runCatching { OffsetDateTime.parse(text.trim()).toInstant().toEpochMilli() }.getOrNull()
            }

        /** The value of an `HTTP/1.1 200 OK` line. */
        private fun statusCode(line: String): Int? =
            line.trim().split(Regex("\\s+")).getOrNull(1)?.toIntOrNull()

        /** The path part of an `href`, which may be a full URL; query and fragment are dropped. */
        private fun pathOf(href: String): String {
            val scheme = Regex("^[A-Za-z][A-Za-z0-9+.-]*://").find(href)
            val path = when {
                scheme != null -> {
                    val slash = href.indexOf('/', scheme.range.last + 1)
                    if (slash < 0) "/" else href.substring(slash)
                }
                else -> href
            }
            return path.substringBefore('?').substringBefore('#')
        }

        /**
         * NFC-normalized and without trailing slashes, so the requested path and the
         * returned hrefs can be compared.
         */
        private fun comparable(decoded: String): String =
            Normalizer.normalize(decoded, Normalizer.Form.NFC).trimEnd('/')

        private fun Element.isDav(local: String): Boolean =
            namespaceURI == DAV && localName == local

        private fun child(parent: Element, local: String): Element? =
            SafeXml.elements(parent).firstOrNull { it.isDav(local) }
    }
}
