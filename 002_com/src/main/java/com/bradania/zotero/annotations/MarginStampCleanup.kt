package com.bradania.zotero.annotations

import com.bradania.zotero.pdf.MarginStamps
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.mendeley.text.CjkText
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONArray
import org.json.JSONObject
import java.util.BitSet

/**
 * Works out which pages may carry margin stamps, which stamp texts they hold, and the payload
 * that removes them.
 */
internal object MarginStampCleanup {

    /** Shortest text considered as a possible stamp. */
    const val MIN_LENGTH = 16

    /**
     * Pages worth reading for stamps: those of long text-markup annotations, including the earlier
     * state kept in the changelog, and the pages named by long changelog summaries.
     */
    fun candidatePages(doc: ByteArray): Set<Int> {
        // Input that is not a JSON object yields no pages rather than an error.
        val root = runCatching { JSONObject(String(doc, Charsets.UTF_8)) }.getOrNull() ?: return emptySet()
        val pages = HashSet<Int>()
        fun take(row: JSONObject?) {
            if (row == null) return
            val kind = row.optString("kind")
            if (!AnnotationKind.isTextMarkup(kind)) return
            if (row.optString("text").length < MIN_LENGTH) return
            val positions = row.optJSONArray("positions") ?: return
            for (i in 0 until positions.length()) {
                val one = positions.optJSONObject(i) ?: continue
                val page = one.optInt("page", 0)
                // Positions hold 1-based pages and the result is 0-based. A missing page or 0 is
                // skipped.
                if (page >= 1) pages.add(page - 1)
            }
        }
        val rows = root.optJSONArray("annotations") ?: JSONArray()
        for (i in 0 until rows.length()) take(rows.optJSONObject(i))
        val log = root.optJSONArray("changeLog") ?: JSONArray()
        for (i in 0 until log.length()) {
            val entry = log.optJSONObject(i) ?: continue
            take(entry.optJSONObject("before"))
            // A long summary sweeps its page and the one after it.
            if (entry.optString("summary").length >= MIN_LENGTH) {
                val page = entry.optInt("page", 0)
                // The next page may lie past the document's end. stampsByPage(doc, …) drops such
                // pages.
                if (page >= 1) pages.addAll(withNext(page - 1))
            }
        }
        return pages
    }

    /**
     * Stamp texts read from each run of set bits in [mask], checked as a whole and line by line,
     * each kept as found and with its spaces collapsed.
     */
    suspend fun stampsOn(mask: BitSet, read: suspend (clean: IntRange) -> String): List<String> {
        if (mask.isEmpty) return emptyList()
        val out = LinkedHashSet<String>()
        var clean = mask.nextSetBit(0)
        while (clean >= 0) {
            // A run is [clean, end) with end exclusive. For example, set bits 2 through 5 give
            // read(2 until 6).
            val end = mask.nextClearBit(clean)
            val text = read(clean until end)
            // The whole text is checked as well as each line, so a stamp that wraps across lines
            // is still found. The LinkedHashSet drops the duplicate when the text has only one
            // line and keeps first-found order.
            for (line in listOf(text) + text.split("\r\n", "\n", "\r")) {
                val candidate = line.trim()
                if (candidate.length < MIN_LENGTH || !MarginStamps.isStampText(candidate)) continue
                out.add(candidate)
                out.add(CjkText.collapseSpaces(candidate))
            }
            // Searching from end, which is clear, starts the next run after the current one.
            clean = mask.nextSetBit(end)
        }
        return out.toList()
    }

    /** A page and the one after it. */
    fun withNext(page: Int) = listOf(page, page + 1)

    /** The JSON payload for removing [stamps]. Pages without stamps are omitted. */
    fun params(stamps: Map<Int, List<String>>, markPending: Boolean, actor: String): ByteArray {
        val byPage = JSONObject()
        // JSON object keys are strings, so page numbers are written as text.
        for ((page, texts) in stamps) if (texts.isNotEmpty()) byPage.put(page.toString(), JSONArray(texts))
        return JSONObject()
            .put("stamps", byPage)
            .put("markPending", markPending)
            .put("actorDisplayName", actor)
            .toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * Stamps keyed by page, skipping pages with none. Each page's mask is read first, and its text
     * only where the mask is set.
     */
    suspend fun stampsByPage(
        pages: Set<Int>,
        mask: suspend (page: Int) -> BitSet,
        read: suspend (page: Int, clean: IntRange) -> String,
    ): Map<Int, List<String>> {
        val found = HashMap<Int, List<String>>()
        // Sorting makes pages read in ascending order whatever the set's iteration order.
        for (page in pages.sorted()) {
            val stamps = stampsOn(mask(page)) { clean -> read(page, clean) }
            if (stamps.isNotEmpty()) found[page] = stamps
        }
        return found
    }

    /** Stamps on those of [pages] that exist in [doc]. */
    suspend fun stampsByPage(doc: OpenPdfDocument, pages: Set<Int>): Map<Int, List<String>> {
        val last = doc.pageCount()
        // pageCount is exclusive, so only pages 0 through pageCount-1 are read.
        return stampsByPage(pages.filterTo(HashSet()) { it in 0 until last }, doc::stampMask, doc::stampText)
    }

    /** Whether [page] of [doc] carries a download-record stamp. */
    suspend fun hasDownloadRecord(doc: OpenPdfDocument, page: Int) =
        MarginStampQuotation.downloadRecords(stampsOn(doc.stampMask(page)) { clean -> doc.stampText(page, clean) }).isNotEmpty()

    /**
     * Single-flight reads of page stamps: the first asker of a page reads it, later askers take
     * its result.
     */
    class PageStamps(val pageCount: suspend () -> Int, private val read: suspend (Set<Int>) -> Map<Int, List<String>>) {

        companion object {
            /** Page count and stamps both come from [doc]. */
            fun of(doc: OpenPdfDocument) = PageStamps(doc::pageCount) { wanted -> stampsByPage(doc, wanted) }
        }

        private val pages = HashMap<Int, CompletableDeferred<List<String>?>>()

        /** Every wanted page's stamps. Pages with none are absent, as from [stampsByPage]. */
        suspend fun on(wanted: Set<Int>): Map<Int, List<String>> {
            val mine = HashMap<Int, CompletableDeferred<List<String>?>>()
            val asked = synchronized(pages) {
                // getOrPut adds a deferred to mine only when the page is new, so only the first
                // asker of a page reads it and later askers just await.
                wanted.associateWith { page -> pages.getOrPut(page) { CompletableDeferred<List<String>?>().also { mine[page] = it } } }
            }
            if (mine.isNotEmpty()) {
                try {
                    val found = read(mine.keys)
                    // Pages the read found nothing on complete with an empty list rather than
                    // null, so they stay cached as having no stamps and are not read again.
                    for ((page, stamps) in mine) stamps.complete(found[page] ?: emptyList())
                } finally {
                    // A failed read must not strand waiters holding a dead deferred: forget our pages so the
                    // next caller re-reads, and release whoever is already waiting.
                    val stranded = mine.filterValues { !it.isCompleted }
                    synchronized(pages) {
                        // The identity check keeps this from removing a fresh deferred that
                        // another caller registered after ours was forgotten.
                        for ((page, deferred) in stranded) if (pages[page] === deferred) pages.remove(page)
                    }
                    // This runs after the pages are forgotten, so a waiter woken with null finds
                    // no entry and re-reads instead of awaiting the dead deferred. On success
                    // every deferred is already complete and nothing is stranded.
                    for (deferred in stranded.values) deferred.complete(null)
                }
            }
            val out = HashMap<Int, List<String>>()
            for ((page, stamps) in asked) {
                // A page whose reader failed is read again by this caller.
                val resolved = stamps.await() ?: on(setOf(page))[page] ?: emptyList()
                if (resolved.isNotEmpty()) out[page] = resolved
            }
            return out
        }
    }
}
