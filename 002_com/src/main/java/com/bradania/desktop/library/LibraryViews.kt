/*
 * Decides which documents each smart view shows, in what order, and how many each view counts.
 * status combines the read flag with local progress into one ReadingStatus, and matches tests one
 * document against a view using its RowState and a Context of facts about the whole catalog. apply
 * filters a list through matches, then sorts it with ownOrder when the view has its own order;
 * counts runs matches over every view except TRASH. Example: two documents with the same DOI but
 * different titles both get the key "doi:" plus that DOI, so both land in DUPLICATES. Two
 * documents without a DOI or arXiv id share a key only when their normalised, space-stripped
 * titles are equal.
 */
package com.bradania.desktop.library

import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.mendeley.rename.TitleSimilarity
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * The Library's smart views: computed filters over documents. Read status merges Mendeley's
 * `read` flag with the local reading progress crossing [READ_THRESHOLD].
 */
object LibraryViews {

    /** Progress at which a document counts as read. */
    private const val READ_THRESHOLD = 0.9f

    /** The reading status a document's inputs imply (the single rule every view and badge shows). */
    fun status(doc: ZoteroClient.RemoteDocument, state: RowState): ReadingStatus = status(state.markedRead, state)

    /** The same rule from a bare `read` flag. */
    fun status(markedRead: Boolean, state: RowState): ReadingStatus =
        when {
            // Marking read in Mendeley wins over any local progress; a missing progress counts as
            // 0, so a row with no progress value can only be READ through the flag.
            markedRead || (state.progress ?: 0f) >= READ_THRESHOLD -> ReadingStatus.READ
            // Reached only below the threshold, so a document at 0.5 progress is IN_PROGRESS while
            // one at 0.9 is already READ.
            state.hasProgress -> ReadingStatus.IN_PROGRESS
            else -> ReadingStatus.UNREAD
        }

    /** "Recently Added" horizon, in days. */
    const val RECENTLY_ADDED_DAYS = 14L

    /**
     * The recency cutoff as a Mendeley timestamp. ISO-8601 UTC instants compare
     * lexicographically in the same order as chronologically, so callers keep the string
     * comparison. The default [Context] pins it once, since a moving cutoff would keep
     * invalidating the derived-list cache.
     */
    fun recentlyAddedCutoff(now: Instant = Instant.now()): String =
        now.minus(RECENTLY_ADDED_DAYS, ChronoUnit.DAYS).toString()

    /**
     * The account-wide duplicate identity: a document's DOI, else its arXiv id, else its
     * normalised title with spaces removed. The three namespaces carry prefixes because the
     * same string in two of them names two unrelated identities.
     */
    fun duplicateKey(doc: ZoteroClient.RemoteDocument): String =
        doc.doi?.let { "doi:$it" }
            ?: doc.arxiv?.let { "arxiv:$it" }
            ?: "title:${TitleSimilarity.normalize(doc.title).replace(" ", "")}"

    /** Ids belonging to any account-wide duplicate group, computed before [apply] trims the
     *  catalog to a folder so a cross-folder copy still reads as a duplicate. */
    fun duplicateIds(documents: List<ZoteroClient.RemoteDocument>): Set<String> =
        documents
            .groupBy(::duplicateKey)
            .values
            .filter { it.size > 1 }
            .flatMapTo(HashSet()) { group -> group.map { it.id } }

    /**
     * The non-Mendeley facts some views depend on, folded into the list cache key so a
     * change to them invalidates the derived list instead of serving a stale snapshot.
     * [addedCutoff] pins the recency horizon the same way.
     */
    data class Context(
        /** Mendeley ids already filed into a Bradania folder; `Unsorted` means "not in this set". */
        val filedIds: Set<String>? = null,
        /** Ids in an account-wide duplicate group ([duplicateIds] over the full catalog, so a
            cross-folder copy is still counted after the catalog is trimmed to its folder). */
        val duplicateIds: Set<String> = emptySet(),
        val addedCutoff: String = STARTED_CUTOFF,
        /** Ids confirmed Read-and-not-cited; a fact like [duplicateIds], so it joins the
            cache key and invalidates the view as it changes. */
        val readNotCitedIds: Set<String> = emptySet(),
    )

    /**
     * Evaluated once when the object initialises, so every default Context shares one cutoff for
     * the life of the process and the cache key stays stable.
     */
    private val STARTED_CUTOFF = recentlyAddedCutoff()

    /** Whether [doc] (with its local [state]) belongs in [view]. */
    fun matches(
        view: SmartView,
        doc: ZoteroClient.RemoteDocument,
        state: RowState,
        context: Context = Context(),
    ): Boolean =
        when (view) {
            /**
             * Both views keep every row; TRASH is presumably fed an already-trashed list, and
             * counts takes its number from the caller instead.
             */
            SmartView.ALL, SmartView.TRASH -> true
            // Mendeley `created` is an ISO-8601 UTC instant, so `>=` the pinned cutoff is a
            // lexicographic chronological compare.
            SmartView.RECENTLY_ADDED -> (doc.created ?: "") >= context.addedCutoff
            /**
             * Both views go through status so a list and its badge can never disagree about a row.
             */
            SmartView.UNREAD -> status(doc, state) == ReadingStatus.UNREAD
            /**
             * IN_PROGRESS needs local progress on the row, no read flag, and progress below 0.9. A
             * row at 0.95 with hasProgress true counts as READ and never shows here. status
             * returns one value per row, so no row appears in both UNREAD and IN_PROGRESS.
             */
            SmartView.IN_PROGRESS -> status(doc, state) == ReadingStatus.IN_PROGRESS
            /**
             * DOWNLOADED looks only at the overlay's downloaded flag and does not check reading
             * status, so a finished paper that is on disk still shows here. LocalStateReader sets
             * this flag from its PDF directory check, and LocalShelf sets it for every paper it
             * lists.
             */
            SmartView.DOWNLOADED -> state.downloaded
            /**
             * Any open at all qualifies, however long ago.
             */
            SmartView.RECENTLY_OPENED -> state.lastOpenedAt != null
            // The star is a local row state in this library.
            SmartView.STARRED -> state.starred
            // Null means the filed set is unknown, so nothing is shown as Unsorted.
            SmartView.UNSORTED -> context.filedIds?.let { doc.id !in it } ?: false
            /**
             * Membership comes from the context, not from the rows passed in, so a folder-trimmed
             * list still sees copies that live in other folders.
             */
            SmartView.DUPLICATES -> doc.id in context.duplicateIds
        }

    /**
     * List order owned by the view itself: newest first for Recently Added, most recently
     * opened first for In Progress and Recently Opened.
     */
    fun ownOrder(view: SmartView, states: (String) -> RowState): Comparator<ZoteroClient.RemoteDocument>? =
        when (view) {
            // A null created sorts as the smallest value, so undated documents fall to the end.
            SmartView.RECENTLY_ADDED -> compareByDescending { it.created }
            // Never-opened rows have a null lastOpenedAt and sink to the bottom.
            SmartView.IN_PROGRESS, SmartView.RECENTLY_OPENED -> compareByDescending { states(it.id).lastOpenedAt }
            else -> null
        }

    /** [documents] narrowed to [view], using [states] for local-overlay facts (downloaded, progress). */
    fun apply(
        view: SmartView,
        documents: List<ZoteroClient.RemoteDocument>,
        states: (String) -> RowState,
        context: Context = Context(),
    ): List<ZoteroClient.RemoteDocument> {
        // Skips the per-row state lookup for the views that keep everything.
        val matched = if (view == SmartView.ALL || view == SmartView.TRASH) {
            // ALL and TRASH return the input list object itself, and ownOrder gives null for both,
            // so apply hands back the very list it was given, in the order it arrived. counts does
            // not take this shortcut: it still calls matches for ALL, which is always true, so the
            // ALL count equals documents.size.
            documents
        } else {
            // states is called once per row here and again inside ownOrder's comparator, so it
            // should be a cheap lookup.
            documents.filter { matches(view, it, states(it.id), context) }
        }
        // The order where one exists ([ownOrder]); otherwise the page order the API returned.
        return ownOrder(view, states)?.let(matched::sortedWith) ?: matched
    }

    /** Per-view counts. TRASH takes the caller's [trashed] count instead of matching rows. */
    fun counts(
        documents: List<ZoteroClient.RemoteDocument>,
        states: (String) -> RowState,
        context: Context = Context(),
        trashed: Int = 0,
    ): Map<SmartView, Int> =
        SmartView.entries.associateWith { view ->
            if (view == SmartView.TRASH) trashed
            else documents.count { matches(view, it, states(it.id), context) }
        }

}
