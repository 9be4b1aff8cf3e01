package com.bradania.zotero.webdav

import com.bradania.mendeley.webdav.SafeXml
import org.w3c.dom.Element

object ZoteroProp {
    /** Content type of a `.prop` body. */
    const val CONTENT_TYPE = "text/xml"

    /**
     * Up to 13 digits keeps any value within Long, so toLong cannot overflow.
     */
    private val MTIME = Regex("[0-9]{1,13}")

    /** A legacy `.prop` body: the mtime in seconds and nothing else. */
    private val LEGACY_SECONDS = Regex("[0-9]{1,10}")

    /** Characters trimmed from each end of an element's text. */
    private const val BLANK = " \t\r\n"

    /**
     * Lowercase hex only; parse lowercases a read hash before matching.
     */
    private val MD5 = Regex("[a-f0-9]{32}")

    /** A `<properties version="1">` body holding the mtime in milliseconds and the MD5. */
    fun write(mtimeMs: Long, md5: String): ByteArray {
        // An uppercase hash is rejected here, though parse lowercases before matching.
        require(mtimeMs >= 0 && md5.matches(MD5)) { "not an mtime and MD5" }
        return """<properties version="1"><mtime>$mtimeMs</mtime><hash>$md5</hash></properties>""".toByteArray(Charsets.UTF_8)
    }

    /** Reads a `.prop` response: only a 200 carries a body worth parsing. */
    fun read(code: Int, body: String): Read = if (code == 200) parse(body) else Read.Absent

    /**
     * Absent and Invalid are kept apart so callers can tell a missing `.prop` from an unreadable
     * one.
     */
    sealed class Read {
        /** `hash` is null for a legacy body, or when the hash is missing or not an MD5. */
        class Present(val mtimeMs: Long, val hash: String?) : Read() {
            /**
             * The hash is substituted with "no hash" when null, so output never shows a literal
             * null.
             */
            override fun toString() = "Present($mtimeMs, ${hash ?: "no hash"})"
        }

        /** There is no `.prop` body: a non-200 response or an empty body. */
        data object Absent : Read()

        /** A `.prop` body that is neither a usable `<properties>` nor a legacy mtime. */
        data object Invalid : Read()
    }

    /**
     * `body` is either a `<properties>` document with its own `<mtime>` and optional `<hash>`, or a
     * bare integer of seconds, the legacy form. Anything else is invalid.
     */
    fun parse(body: String): Read {
        if (body.isEmpty()) return Read.Absent
        var mtime: String? = null
        var hash: String? = null
        // A body that is not XML gives null here and falls through to the legacy check, with both
        // fields still null.
        SafeXml.parse(body, false)?.let { document ->
            mtime = first(document.documentElement, "mtime")?.let(::value)
            hash = first(document.documentElement, "hash")?.let(::value)
        }
        // No `<mtime>`: a legacy `.prop` body is a bare integer, the mtime in seconds.
        val xmlMtime = mtime
            ?: return if (body.matches(LEGACY_SECONDS)) Read.Present(body.toLong() * 1_000, null) else Read.Invalid
        // An `<mtime>` that is not a whole number is invalid.
        if (!xmlMtime.matches(MTIME)) return Read.Invalid
        // A missing or malformed hash still leaves the mtime usable.
        return Read.Present(xmlMtime.toLong(), hash?.lowercase()?.takeIf(MD5::matches))
    }

    /** The element's leading text with blanks trimmed from both ends, or null when nothing is left. */
    private fun value(element: Element) = SafeXml.leadingText(element).trim(BLANK::contains).takeIf(String::isNotEmpty)

    private fun first(root: Element, name: String): Element? {
        // The document element itself may be the named one, and getElementsByTagName searches only
        // descendants, so the root is checked first.
        if (root.tagName == name) return root
        val matches = root.getElementsByTagName(name)
        // Only the first match in document order is read; later duplicates are ignored.
        return if (matches.length > 0) matches.item(0) as Element else null
    }
}
