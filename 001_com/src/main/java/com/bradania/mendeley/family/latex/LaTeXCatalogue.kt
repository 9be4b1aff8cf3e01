package com.bradania.mendeley.family.latex

import com.bradania.family.Catalogue
import com.bradania.family.CollectionLinks
import com.bradania.family.Paper
import java.time.Instant
import java.time.temporal.ChronoUnit.SECONDS

/**
 * Builds the LaTeX catalogue of one edition.
 */
object LaTeXCatalogue {

    /** Most papers chosen while not linked through a collection. */
    const val MAX_RECENT = 5000
    /** Most papers in the catalogue itself. */
    const val MAX_PAPERS = 20_000
    /** Most highlights kept per paper. */
    const val MAX_HIGHLIGHTS = 20

    /** A candidate paper, catalogued only once it is chosen. */
    class Entry(
        val id: String,
        val library: String,
        val added: Instant?,
        val lastOpened: Instant?,
        /** Produces the catalogued paper, or null when it can't be made. */
        val make: suspend () -> Made?,
    ) {
        val key get() = PaperKey(library, id)
    }

    class Input(
        val libraries: List<Catalogue.Library>,
        val collections: List<Catalogue.Collection>,
        val entries: List<Entry>,
    )

    /** A paper it managed to catalogue, keyed and ready to be written out. */
    class Made(
        val title: String,
        val authors: List<String>,
        val year: Int?,
        val key: String,
        val keySource: Paper.KeySource,
        val bibtex: (String) -> String,
        val highlights: List<Paper.Highlight> = emptyList(),
        val notices: List<Paper.Notice> = emptyList(),
        val link: String? = null,
        val doi: String? = null,
        val arxiv: String? = null,
    )

    data class PaperKey(val library: String, val id: String)

    /**
     * Build one edition's catalogue.
     */
    suspend fun build(
        edition: String,
        now: Instant,
        input: Input,
        links: CollectionLinks?,
    ): Catalogue {
        val linked = linkedPapers(input.collections, links, edition)

        val chosen = select(input.entries, linked)
        /**
         * keyed is read by position below, so it must follow chosen's order, one key per chosen
         * paper.
         */
        val keyed = LaTeXCiteKeys.unique(chosen.map { (entry, made) ->
            LaTeXCiteKeys.Keyed(made.key, made.keySource, entry.added, entry.id)
        })

        val papers = chosen.mapIndexed { i, (entry, made) ->
            paper(entry, made, keyed[i])
        }

        /**
         * updatedAt is cut to whole seconds, like lastOpened in paper. The same ignores only this
         * field when comparing catalogues.
         */
        return Catalogue(
            version = 2,
            edition = edition,
            updatedAt = now.truncatedTo(SECONDS),
            libraries = input.libraries,
            collections = input.collections,
            papers = papers,
        )
    }

    /** Papers in the collections linked to this edition. */
    fun linkedPapers(
        collections: List<Catalogue.Collection>,
        links: CollectionLinks?,
        edition: String,
    ): Set<PaperKey> {
        val relevant = links?.collections?.filter { it.edition == edition } ?: emptyList()
        // Without links, or none for this edition, nothing counts as linked. Selection then goes
        // by recency alone.
        if (relevant.isEmpty()) return emptySet()

        val byId = collections.associateBy { it.library to it.id }
        // The parent is non-null after the filter, so the assertion holds. Children are grouped by
        // library and parent, so they match only within their own library.
        val children = collections.filter { it.parent != null }.groupBy { it.library to it.parent!! }

        val linked = HashSet<PaperKey>()
        for (link in relevant) {
            // Links naming a collection not in the input are ignored.
            val root = byId[link.library to link.collection] ?: continue
            // Walk down from the linked collection, into its subcollections
            // when the link asks for them.
            val queue = ArrayDeque(listOf(root))
            val seen = HashSet<String>()
            while (queue.isNotEmpty()) {
                val collection = queue.removeFirst()
                // Each collection id is walked at most once per link. A parent cycle or a
                // collection reached twice adds its papers only once.
                if (!seen.add(collection.id)) continue
                for (paperId in collection.papers) linked.add(PaperKey(collection.library, paperId))
                if (link.subcollections) {
                    queue.addAll(children[collection.library to collection.id] ?: emptyList())
                }
            }
        }
        return linked
    }

    /**
     * Which papers make the catalogue: linked papers always, others only while
     * fewer than [maxRecent] papers have been chosen; at most [maxPapers] in all.
     */
    suspend fun select(
        entries: List<Entry>,
        linked: Set<PaperKey>,
        maxRecent: Int = MAX_RECENT,
        maxPapers: Int = MAX_PAPERS,
    ): List<Pair<Entry, Made>> {
        // Kotlin orders null below any value, so with descending order, entries never opened or
        // with no added time sort after those that have one.
        val ranked = entries
            .withIndex()
            // Most recently opened first, then most recently added, then the
            // entries' own order.
            .sortedWith(
                compareByDescending<IndexedValue<Entry>> { it.value.lastOpened }
                    .thenByDescending { it.value.added }
                    .thenBy { it.index },
            )
            .map { it.value }

        val chosen = ArrayList<Pair<Entry, Made>>()
        val seen = HashSet<PaperKey>()
        var byRecency = 0
        for (entry in ranked) {
            // Linked papers always pass this check. Others pass only while fewer than maxRecent
            // papers are chosen so far, and that count includes linked papers.
            val linkedOrRecent = entry.key in linked || byRecency < maxRecent
            // The key is marked seen before make runs. A later entry with the same key is skipped
            // even when this one's make returns null.
            if (!linkedOrRecent || !seen.add(entry.key)) continue
            val made = entry.make() ?: continue
            // This counts every chosen paper, linked or not. With maxRecent 5000 and 3000 linked
            // papers chosen first, at most 2000 unlinked ones can follow.
            byRecency++
            chosen += entry to made
        }

        if (chosen.size <= maxPapers) return chosen
        // Past the cap, linked papers take precedence; the others fill what
        // room is left.
        val kept = HashSet<PaperKey>()
        chosen.filter { it.first.key in linked }.take(maxPapers).forEach { kept += it.first.key }
        // Unlinked papers only get the room linked ones leave. With maxPapers 20000 and 19500
        // linked papers, 500 unlinked ones stay, the highest ranked first.
        chosen.filter { it.first.key !in linked }.take(maxPapers - kept.size).forEach { kept += it.first.key }
        // Filtering chosen again keeps the ranked order. Keys in chosen are unique, so each kept
        // key keeps exactly one paper.
        return chosen.filter { it.first.key in kept }
    }

    /**
     * A paper's catalogue entry exactly as it would be written.
     */
    fun paper(entry: Entry, made: Made, key: String): Paper = Paper(
        id = entry.id,
        key = key,
        bibtex = made.bibtex(key),
        title = made.title,
        authors = made.authors,
        year = made.year,
        lastOpened = entry.lastOpened?.truncatedTo(SECONDS),
        highlights = made.highlights.take(MAX_HIGHLIGHTS),
        notices = made.notices,
        link = made.link,
        library = entry.library,
        keySource = made.keySource,
        doi = made.doi,
        arxiv = made.arxiv,
    )

    /** Whether [written] equals [made] apart from its update time. */
    fun same(written: Catalogue?, made: Catalogue): Boolean =
        written != null && written.copy(updatedAt = made.updatedAt) == made

    /**
     * Both parts are trimmed. For example, (" Curie ", " Marie ") gives "Curie, Marie", and a
     * blank given name gives just "Curie".
     */
    fun authorName(family: String, given: String?): String =
        if (given.isNullOrBlank()) family.trim() else "${family.trim()}, ${given.trim()}"

    /**
     * A label for the span of [pages]: the single page's label, or a range from
     * the lowest to the highest when their labels differ. Null for no pages.
     * [cite] spells a single page.
     */
    fun pageLabel(pages: List<Int>, cite: (Int) -> String?): String? {
        val first = pages.minOrNull() ?: return null
        // max cannot throw here, because an empty list has already returned null.
        val last = pages.max()
        val start = cite(first) ?: return null
        val end = cite(last) ?: return null
        // Labels are compared rather than page numbers, so pages 4 and 9 that cite as the same
        // label give that one label. For example, pages [9, 4, 7] with plain numbers give "4–9".
        return if (start == end) start else "$start–$end"
    }
}
