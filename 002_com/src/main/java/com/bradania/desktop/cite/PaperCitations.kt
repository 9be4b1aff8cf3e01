/*
 * Finds citation markers in a paper's text and keeps only those that resolve to entries in the
 * paper's reference lists, caching results per page and per text block. The companion's read
 * builds a CitationResolver by parsing the reference lists from astJson twice, the second time
 * with a soft-break query backed by the raw text of the reference pages; adopt then installs that
 * resolver and empties both caches. scan fills the observable page map through find, and onPage
 * reads that map. inBlock resolves the markers in one text block synchronously and needs no
 * document.
 */
package com.bradania.desktop.cite

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.pdf.OpenPdfDocument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Citation markers in a paper, found a page at a time ([scan]) and per text block ([inBlock]),
 * resolved against the paper's reference lists through the adopted [resolver].
 */
internal class PaperCitations {
    /**
     * Backed by Compose state, so anything reading it recomposes when adopt installs a new
     * resolver. It is null until the first adopt, and while it is null scan and inBlock do no
     * work.
     */
    var resolver: CitationResolver? by mutableStateOf(null)
        private set

    /**
     * A Compose state map, so callers of onPage see a page's citations appear when its scan stores
     * them. A page with no citations maps to an empty list, which still counts as scanned.
     */
    private val pages = mutableStateMapOf<Int, List<PageCitation>>()
    /**
     * Pages with a scan in flight; a plain set that is only touched while holding its own lock.
     */
    private val scanning = HashSet<Int>()
    /**
     * Results keyed by block id; the map serves as its own lock.
     */
    private val blocks = HashMap<String, List<BlockCitation>>()

    /**
     * Returns an empty list both for a page with no citations and for a page that has not been
     * scanned yet.
     */
    fun onPage(pageIndex: Int): List<PageCitation> = pages[pageIndex].orEmpty()

    fun adopt(resolver: CitationResolver) {
        // Cached results were resolved against the previous resolver, so both caches are emptied
        // before the new one is published.
        pages.clear()
        synchronized(blocks) { blocks.clear() }
        this.resolver = resolver
    }

    suspend fun scan(doc: OpenPdfDocument, pageIndex: Int) {
        val current = resolver ?: return
        // A cached page, even an empty one, is not scanned again until adopt clears the map; an
        // empty resolver scans and caches nothing.
        if (current.isEmpty || pages.containsKey(pageIndex)) return
        // add returns false when the page is already being scanned, so concurrent calls for one
        // page start only one scan.
        if (!synchronized(scanning) { scanning.add(pageIndex) }) return
        try {
            // Finding markers runs on Dispatchers.Default rather than the caller's context.
            val found = withContext(Dispatchers.Default) { find(doc, pageIndex, current) }
            pages[pageIndex] = found
        } finally {
            // Released in finally so a failed or cancelled scan leaves the page free to be scanned
            // again.
            synchronized(scanning) { scanning.remove(pageIndex) }
        }
    }

    /**
     * Results are cached by block id until the next [adopt]; the lock guards the cache against
     * concurrent callers.
     */
    fun inBlock(blockId: String, text: String, pageIndex: Int): List<BlockCitation> {
        // This is the same gate as in scan: with no resolver, or an empty one, the result is empty
        // and nothing is cached.
        val current = resolver ?: return emptyList()
        if (current.isEmpty) return emptyList()
        // The lookup and the store take the lock separately, so two callers may both compute a
        // block and the later store wins.
        synchronized(blocks) { blocks[blockId] }?.let { return it }
        // A marker whose resolve returns no entries is dropped, so every BlockCitation carries at
        // least one entry.
        val found = CitationMarkers.find(text).mapNotNull { marker ->
            current.resolve(marker, pageIndex).takeIf { it.isNotEmpty() }
                ?.let { BlockCitation(marker, it) }
        }
        // The result is stored even when it is empty, so a block with no resolvable markers is not
        // searched again.
        synchronized(blocks) { blocks[blockId] = found }
        return found
    }

    companion object {
        /**
         * Whether [c] marks a soft line break in a page's raw text.
         */
        fun isSoftBreak(c: Char) = c == '\uFFFE' || c == '\u0002'

        /**
         * Parses the reference lists from [astJson], reading the raw text of the pages they sit on
         * so the parse can tell soft breaks apart; a page that fails to read counts as empty.
         */
        suspend fun read(astJson: String, doc: OpenPdfDocument): CitationResolver {
            // This first parse only reveals which pages hold reference lists; the list is parsed
            // again below once their raw text can answer soft-break queries.
            val rough = ReferenceLists.parse(astJson)
            // With no reference lists, no page text is read and the shared empty resolver is
            // returned, which makes scan and inBlock return at once.
            if (rough.isEmpty) return CitationResolver.EMPTY
            val raw = HashMap<Int, String>()
            // listPages holds the pages of each list; flatten and distinct make each page's text
            // read once, even when lists share a page.
            for (page in rough.listPages.flatten().distinct()) {
                // A page that fails to read maps to "", so every index on it reads as no soft
                // break.
                raw[page] = runCatching { doc.pageRawText(page) }.getOrDefault("")
            }
            // An index outside the page's raw text also counts as no soft break.
            return CitationResolver(
                ReferenceLists.parse(astJson) { page, index -> raw[page]?.getOrNull(index)?.let { isSoftBreak(it) } ?: false },
            )
        }

        /**
         * The page's citation markers that resolve to entries and have selection rectangles to
         * draw them in.
         */
        suspend fun find(doc: OpenPdfDocument, pageIndex: Int, resolver: CitationResolver): List<PageCitation> {
            val text = doc.pageRawText(pageIndex)
            // A page of only whitespace cannot hold markers, so the search is skipped.
            if (text.isBlank()) return emptyList()
            // The marker's range is inclusive and a span's end is exclusive: marker 10..12
            // overlaps a span starting at 12, but not one ending at 10.
            val listed = resolver.spansOn(pageIndex)
            // Marker ranges index the page's raw text and are passed unchanged to selectionRects.
            return CitationMarkers.find(text).mapNotNull { marker ->
                // Markers overlapping the resolver's own spans on this page are skipped.
                if (listed.any { marker.range.first < it.end && marker.range.last >= it.start }) return@mapNotNull null
                val entries = resolver.resolve(marker, pageIndex).ifEmpty { return@mapNotNull null }
                // Entries are checked before rectangles are requested; a marker with entries but
                // no rectangles is also dropped, since there would be nothing to draw.
                val rects = doc.selectionRects(pageIndex, marker.range).ifEmpty { return@mapNotNull null }
                PageCitation(pageIndex, marker, rects, entries)
            }
        }
    }
}
