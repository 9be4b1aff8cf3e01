package com.bradania.desktop.reader

import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.pdf.OpenPdfDocument
import com.bradania.mendeley.pdf.PdfiumEngine
import java.io.File

/**
 * The number a page is *called* by, as opposed to the number of the slot it occupies (its PDF 0-based index).
 * The two can differ, for instance when there is a cover page before page 1 or an appendix restarts the
 * numbering with roman numerals.
 *
 * Labels are resolved once per file version and looked up from a cache thereafter.
 */
class PageLabels(private val labels: List<String>) {

    /** The printed text of the page slot [pageIndex], or null when it has no label or only a blank one. */
    fun printed(pageIndex: Int): String? = labels.getOrNull(pageIndex)?.trim()?.takeIf { it.isNotEmpty() }

    /** The label to write when citing slot [pageIndex] in prose: what the page prints, else its 1-based position. */
    fun cite(pageIndex: Int): String = printed(pageIndex) ?: (pageIndex + 1).toString()

    /** True when this page prints a number that differs from its position (the case worth calling out). */
    fun differs(pageIndex: Int): Boolean = printed(pageIndex)?.let { it != (pageIndex + 1).toString() } ?: false

    /** True when at least one page has a non-blank label. */
    val any: Boolean get() = labels.any { it.isNotBlank() }

    /** `p. 5` or `pp. 5–7`, by the printed numbers. Null when there are no pages to cite. */
    fun citation(pages: List<Int>): String? {
        if (pages.isEmpty()) return null
        // Endpoints come from min and max, so unsorted or duplicate indices give the same range,
        // e.g. [6, 4, 4] as "pp. 5–7" when labels match positions.
        val first = cite(pages.min())
        val last = cite(pages.max())
        return if (first == last) "p. $first" else "pp. $first–$last"
    }

    /**
     * A compact page reference: the printed label together with the 1-based position when the two differ,
     * otherwise just the position.
     */
    fun short(pageIndex: Int): String {
        val printed = printed(pageIndex)
        // A label equal to its position is shown once, as the position alone.
        if (printed != null && differs(pageIndex)) return Strings.get("reader.pageLabeled", printed, pageIndex + 1)
        return Strings.get("reader.pageShort", pageIndex + 1)
    }

    override fun equals(other: Any?) = other is PageLabels && other.labels == labels
    override fun hashCode() = labels.hashCode()

    companion object {
        /** Nothing to apply: every page is cited by its position. Also the placeholder while the document loads. */
        val NONE = PageLabels(emptyList())

        /** Keyed by absolute path, size and modification time; the least recently used entries beyond 256 are evicted. */
        private val cache = object : LinkedHashMap<Triple<String, Long, Long>, PageLabels>(64, 0.75f, true) {
            // With access order on, reads refresh an entry, so the eldest is the least recently
            // used one; the map grows to at most 256.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Triple<String, Long, Long>, PageLabels>) = size > 256
        }

        /** The labels of an open document; a failure is `NONE` rather than a throw. */
        suspend fun of(document: OpenPdfDocument): PageLabels =
            runCatching { PageLabels(document.pageLabels().map { it.orEmpty() }) }.getOrDefault(NONE)

        /** Opens [file] to read its labels. Successful reads are cached per file version; a failure yields `NONE`
         *  and is not cached. */
        suspend fun of(file: File): PageLabels {
            // A changed size or modification time gives a new key, so an edited file is read
            // afresh while its old entry ages out of the cache.
            val key = Triple(file.absolutePath, file.length(), file.lastModified())
            // The lock is held only for the lookup, so two callers may both miss and open the
            // file; the later store simply overwrites with equal labels.
            synchronized(cache) { cache[key] }?.let { return it }
            val labels = runCatching {
                val document = PdfiumEngine.open(file, PaperSessions.passwordFor(file))
                try {
                    PageLabels(document.pageLabels().map { it.orEmpty() })
                } finally {
                    document.close()
                }
            }.getOrElse { return NONE }
            synchronized(cache) { cache[key] = labels }
            return labels
        }
    }
}
