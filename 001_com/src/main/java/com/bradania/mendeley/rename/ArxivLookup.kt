package com.bradania.mendeley.rename

import java.io.ByteArrayInputStream
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/** Data lookup by known arXiv ID through https://export.arxiv.org/api/query (Atom over HTTP). */
class ArxivLookup(
    private val fetch: suspend (PaperLookupRequest) -> PaperLookupResponse = okHttpPaperLookupFetch,
) {
    /** HTTP(S) query, parsing Atom into [PaperMetadata]. `null` if the entry is empty/unavailable. */
    suspend fun metadataForArxivId(id: String): PaperMetadata? {
        val entry = entry(id) ?: return null
        return metadata(entry, id)
    }

    /**
     * Query the arXiv and return a raw [Entry] (fields may be empty), or `null` if no entry found.
     * Throws [PaperLookupException] on a non-2xx status.
     */
    suspend fun entry(id: String): Entry? {
        val url = buildString {
            // `-Dbradania.arxiv` points it elsewhere (e.g. the stand-in).
            append((System.getProperty("bradania.arxiv") ?: "https://export.arxiv.org").trimEnd('/') + "/api/query")
            // One result is enough because lookup is by a single exact ID.
            append(query(listOf("id_list" to id, "max_results" to "1")))
        }
        val response = fetch(PaperLookupRequest(url))
        // Only 2xx statuses are parsed; any other status throws rather than returning null.
        if (response.status !in 200..299) throw PaperLookupException(response.status)
        return Companion.entry(response.body)
    }

    /**
     * Fields extracted from arXiv Atom entry.
     * All are optional: API may omit missing field or return empty value.
     */
    data class Entry(
        val title: String?,
        /** `author/name` of every author. */
        val authors: List<String>,
        /** Publication year (from `published`), or `null`. */
        val year: Int?,
        /** `doi` / `arxiv:doi`, if available. */
        val doi: String?,
    )

    companion object {
        /** Collapses wrapped whitespace in titles. */
        private val WHITESPACE = Regex("\\s+")

        /** Parse Atom feed into first `<entry>` [PaperMetadata]; `null` if no entry or all fields are empty. */
        fun parse(atom: ByteArray, id: String): PaperMetadata? {
            val entry = entry(atom) ?: return null
            return metadata(entry, id)
        }

        /** Parse Atom feed into first `<entry>` field, or `null` if there is none. */
        fun entry(atom: ByteArray): Entry? {
            val handler = AtomHandler()
            // Network input is untrusted. Disable DTD/external entities to prevent XXE
            // (file read / SSRF / billion-laughs).
            try {
                val factory = SAXParserFactory.newInstance()
                // Each feature is set separately and its failure ignored, so a parser that rejects
                // one setting still parses with the other applied.
                runCatching { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
                runCatching { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) }
                factory.newSAXParser().parse(ByteArrayInputStream(atom), handler)
            } catch (e: Exception) {
                return null
            }
            // A feed with no entry element means the ID was not found, which is distinct from an
            // entry whose fields are all empty.
            if (!handler.sawEntry) return null
            return Entry(
                title = handler.title
                    ?.split(WHITESPACE)?.filter { it.isNotEmpty() }?.joinToString(" ")?.nullIfBlank(),
                authors = handler.authors.toList(),
                year = handler.published?.take(4)?.toIntOrNull()?.takeIf { it > 1900 },
                doi = handler.doi,
            )
        }

        /** Builds [PaperMetadata] from an [Entry], falling back to the arXiv DOI; `null` if empty. */
        private fun metadata(entry: Entry, id: String): PaperMetadata? {
            val family = PaperAuthorName.familyNames(entry.authors)
            val metadata = PaperMetadata(
                family,
                entry.year,
                entry.title,
                "arXiv",
                entry.doi ?: "10.48550/arXiv.$id",
            )
            // The fallback DOI alone can still leave the record empty if isEmpty ignores it, in
            // which case null is returned.
            return metadata.takeIf { !it.isEmpty }
        }
    }

    /**
     * Собирает `title`/`published`/`doi`/`arxiv:doi` и каждый `author/name` внутри `<entry>`.
     */
    private class AtomHandler : DefaultHandler() {
        var sawEntry = false
        var title: String? = null
        var published: String? = null
        var doi: String? = null
        val authors = ArrayList<String>()
        private var inEntry = false
        private var inAuthor = false
        private val buffer = StringBuilder()

        override fun startElement(
            uri: String?, localName: String?, qName: String, attributes: Attributes?,
        ) {
            when (qName) {
                "entry" -> { inEntry = true; sawEntry = true }
                "author" -> if (inEntry) inAuthor = true
            }
            buffer.setLength(0)
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            buffer.append(ch, start, length)
        }

        /**
         * The buffer is reset on every start tag, so text inside nested elements is lost and only
         * text after the last child tag is read.
         */
        override fun endElement(uri: String?, localName: String?, qName: String) {
            val text = buffer.toString().trim()
            buffer.setLength(0)
            if (!inEntry) {
                if (qName == "entry") inEntry = false
                return
            }
            // Only the first title, published date and DOI are kept, so the feed-level title
            // outside the entry never overrides the entry's own.
            when (qName) {
                "author" -> inAuthor = false
                "name" -> if (inAuthor && text.isNotEmpty()) authors.add(text)
                "title" -> if (title == null) title = text
                "published" -> if (published == null) published = text
                "doi", "arxiv:doi" -> if (doi == null) doi = text.nullIfBlank()
                "entry" -> inEntry = false
            }
        }
    }
}
