package com.bradania.mendeley.paperadd

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.Locale

data class ScoutAddRequest(val doi: String) {

    /** The arXiv identifier this request's DOI names, or null for an ordinary DOI. */
    val arxiv: String?
        get() = arxivOfDoi(doi)

    companion object {
        /** The `action` authority of `bradania-mendeley://add?...`. */
        const val ACTION = "add"

        /** DOI prefix of arXiv preprints. */
        const val ARXIV_DOI_PREFIX = "10.48550/arxiv."

        /** Links longer than this are rejected. */
        private const val LONGEST_LINK = 4096

        private val DOI_PREFIXES = listOf(
            "https://doi.org/", "http://doi.org/",
            "https://dx.doi.org/", "http://dx.doi.org/", "doi:",
        )

        /**
         * The arXiv identifier a DOI names, or null when it is not a non-empty arXiv DOI.
         */
        fun arxivOfDoi(doi: String?): String? =
            doi?.trim()?.lowercase(Locale.ROOT)
                ?.takeIf { it.startsWith(ARXIV_DOI_PREFIX) }
                ?.removePrefix(ARXIV_DOI_PREFIX)
                ?.takeIf { it.isNotEmpty() }

        private val ARXIV_VERSION = Regex("""v[0-9]+$""")

        /** Characters allowed in a normalized arXiv identifier. */
        private const val ARXIV_CHARACTERS = "abcdefghijklmnopqrstuvwxyz0123456789./-"

        /**
         * The request a link carries, or null for anything that is not one — including every
         * other action of our own scheme.
         */
        fun of(link: String?, scheme: String = "bradania-mendeley"): ScoutAddRequest? =
            link?.let { parse(it, scheme) }

        /**
         * Whether a link names the add action of our scheme.
         */
        fun isAddLink(link: String?, scheme: String = "bradania-mendeley"): Boolean =
            link?.trim()?.let { host(it, scheme) }?.equals(ACTION, ignoreCase = true) == true

        fun parse(link: String, scheme: String): ScoutAddRequest? {
            val text = link.trim()
            // Length is checked on the trimmed text, so surrounding whitespace never counts toward
            // the 4096-character limit.
            if (text.length > LONGEST_LINK) return null
            if (!isAddLink(text, scheme)) return null
            // The query is split and percent-decoded by hand; the first value of each name wins.
            val query = text.substringAfter("://").substringAfter('?', "").substringBefore('#')
            val fields = HashMap<String, String?>()
            for (pair in query.split('&')) {
                val key = pair.substringBefore('=')
                // A name seen before is skipped even if its first value decoded to null, so
                // `doi=&doi=10.1/x` yields no DOI.
                if (key.isEmpty() || fields.containsKey(key)) continue
                // A pair without '=' maps to an empty value, and a malformed escape or empty value
                // stores null for that name.
                fields[key] = decode(pair.substringAfter('=', ""))?.trim()?.takeIf(String::isNotEmpty)
            }
            // A DOI that fails normalization falls through to the arxiv field rather than
            // rejecting the link.
            fields["doi"]?.let(::normalizedDoi)?.let { return ScoutAddRequest(it) }
            // Without a usable DOI, an arXiv identifier becomes its arXiv DOI.
            return fields["arxiv"]?.let(::normalizedArxiv)
                ?.let { ScoutAddRequest("$ARXIV_DOI_PREFIX$it") }
        }

        /** The ACTION a link names, whatever that action is — or null if it is not this scheme. */
        private fun host(text: String, scheme: String): String? {
            val schemeEnd = text.indexOf("://")
            if (schemeEnd < 0 || !text.substring(0, schemeEnd).equals(scheme, true)) return null
            return text.substring(schemeEnd + 3)
                .let { rest -> rest.substring(0, rest.indexOfAny(charArrayOf('/', '?', '#')).let { if (it < 0) rest.length else it }) }
        }

        /**
         * A lowercase arXiv identifier without its `arxiv:` prefix and version suffix, or null
         * when the input cannot be one.
         */
        fun normalizedArxiv(raw: String): String? {
            // Only a trailing version is stripped: "arXiv:2101.00001v3" becomes "2101.00001".
            var value = raw.trim().lowercase(Locale.ROOT).removePrefix("arxiv:").replace(ARXIV_VERSION, "")
            if (value.isEmpty()) return null
            if (value.any { it !in ARXIV_CHARACTERS }) return null
            // Requiring a digit rejects inputs like "abc" that pass the character check.
            if (value.none { it.isDigit() }) return null
            return value
        }

        /**
         * A lowercase DOI without resolver prefix: `10.`, a registrant, a slash and a non-empty
         * suffix free of whitespace and control characters — or null.
         */
        fun normalizedDoi(raw: String): String? {
            val value = raw.trim().lowercase(Locale.ROOT).let { lower ->
                DOI_PREFIXES.firstOrNull(lower::startsWith)?.let { lower.removePrefix(it) } ?: lower
            }
            val slash = value.indexOf('/')
            // "10.1234/" fails because the slash is the last character, leaving an empty suffix.
            if (!value.startsWith("10.") || slash < 0 || slash + 1 >= value.length) return null
            if (value.any { it.isWhitespace() || it.isISOControl() }) return null
            return value
        }

        /** Percent-decodes [value] as UTF-8, or null when an escape or the bytes are malformed. */
        private fun decode(value: String): String? {
            // Without '%', the value is returned as is, and '+' is never turned into a space.
            if ('%' !in value) return value
            val bytes = ByteArrayOutputStream()
            var plain = 0
            var index = 0
            fun flush(end: Int) {
                if (end > plain) value.substring(plain, end).toByteArray(Charsets.UTF_8)
                    .let { bytes.write(it, 0, it.size) }
            }
            while (index < value.length) {
                when (value[index]) {
                    '%' -> {
                        flush(index)
                        // Near the end the slice is shorter than two characters, so a trailing "%"
                        // or "%4" makes the whole value null.
                        val hex = value.substring(index + 1, minOf(index + 3, value.length))
                        if (hex.length < 2 || hex.any { it !in '0'..'9' && it !in 'a'..'f' && it !in 'A'..'F' }) return null
                        // plain moves past the escape so flush never re-encodes its three
                        // characters.
                        bytes.write(hex.toInt(16)); index += 3; plain = index
                    }
                    else -> index++
                }
            }
            flush(value.length)
            // The strict decoder throws on invalid UTF-8 such as "%ff", and that becomes null
            // instead of replacement characters.
            return runCatching { Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes.toByteArray())).toString() }.getOrNull()
        }
    }
}
