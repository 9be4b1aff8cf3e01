/*
 * Fetches one arXiv entry by its identifier and turns the returned Atom feed into PaperMetadata.
 * metadataForArxivId builds the export query, sends it through the injected fetch function and
 * passes the raw bytes to parse. parse runs a SAX pass with AtomHandler and then normalises the
 * fields it collected. A non-2xx status throws PaperLookupException, while a feed that fails to
 * parse or has no entry yields null.
 */
package com.bradania.mendeley.rename

import java.io.ByteArrayInputStream
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * Looks up paper metadata on arXiv.
 *
 * arXiv returns an Atom 1.0 XML feed, which is parsed with the JDK SAX parser.
 */
class ArxivLookup(
    private val fetch: suspend (PaperLookupRequest) -> PaperLookupResponse = okHttpPaperLookupFetch,
) {
    suspend fun metadataForArxivId(id: String): PaperMetadata? {
        val url = "https://export.arxiv.org/api/query" +
            query(listOf("id_list" to id, "max_results" to "1"))
        val response = fetch(PaperLookupRequest(url))
        if (response.status !in 200..299) throw PaperLookupException(response.status)
        return parse(response.body, id)
    }

    private class AtomHandler : DefaultHandler() {
        /**
         * Set by any entry start tag, so parse can tell an empty feed from an entry that has no
         * usable fields.
         */
        var sawEntry = false
        var title: String? = null
        var published: String? = null
        var doi: String? = null
        val authors = ArrayList<String>()
        private var inEntry = false
        private var inAuthor = false
        private val buffer = StringBuilder()

        override fun startElement(uri: String?, localName: String?, qName: String, attributes: Attributes?) {
            when (qName) {
                "entry" -> { inEntry = true; sawEntry = true }
                "author" -> if (inEntry) inAuthor = true
            }
            // Clearing here means an element's text is only what follows its last child tag. The
            // leaf elements read below have no children, so they get their whole text.
            buffer.setLength(0)
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            buffer.appendRange(ch, start, start + length)
        }

        override fun endElement(uri: String?, localName: String?, qName: String) {
            val text = buffer.toString().trim()
            buffer.setLength(0)
            if (!inEntry) {
                if (qName == "entry") inEntry = false
                return
            }
            // Only values inside an entry are kept, so the feed's own title is ignored. Title,
            // published and DOI keep their first value, and names count only inside an author
            // element.
            when (qName) {
                "title" -> if (title == null) title = text
                "published" -> if (published == null) published = text
                "arxiv:doi", "doi" -> if (doi == null) doi = text.nullIfBlank()
                "author" -> inAuthor = false
                "name" -> if (inAuthor && text.isNotEmpty()) authors.add(text)
                "entry" -> inEntry = false
            }
        }
    }

    companion object {
        /**
         * Parse an arXiv Atom feed. A feed without entries yields `null`. The DOI is taken from
         * `<arxiv:doi>` or `<doi>` when present, else the canonical `10.48550/arXiv.<id>`.
         */
        fun parse(atom: ByteArray, id: String): PaperMetadata? {
            val handler = AtomHandler()
            try {
                val factory = SAXParserFactory.newInstance()
                // These settings refuse DOCTYPE declarations and external general entities.
                // runCatching lets parsing go on where the parser rejects a feature name.
                runCatching { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
                runCatching { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) }
                factory.newSAXParser().parse(ByteArrayInputStream(atom), handler)
            } catch (e: Exception) {
                return null
            }
            if (!handler.sawEntry) return null

            // For example, "2017-06-12T17:57:34Z" gives 2017. Text without a leading four-digit
            // year, or a year of 1900 or earlier, gives null.
            val year = handler.published?.take(4)?.toIntOrNull()?.takeIf { it > 1900 }
            val families = PaperAuthorName.familyNames(handler.authors)
            // Line breaks and runs of spaces in the title collapse to single spaces.
            val title = handler.title?.split(WHITESPACE)?.filter { it.isNotEmpty() }?.joinToString(" ")
            // For example, id "1706.03762" with no DOI in the feed gives
            // "10.48550/arXiv.1706.03762".
            val doi = handler.doi ?: "10.48550/arXiv.$id"
            val metadata = PaperMetadata(families, year, title.nullIfBlank(), "arXiv", doi)
            return metadata.takeIf { !it.isEmpty }
        }

        private val WHITESPACE = Regex("\\s+")
    }
}
