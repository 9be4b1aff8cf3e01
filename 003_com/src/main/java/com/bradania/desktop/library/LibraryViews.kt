package com.bradania.desktop.library

import com.bradania.mendeley.mendeley.MendeleyClient.RemoteDocument
import com.bradania.mendeley.rename.TitleSimilarity
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * Smart-view logic: filtering, ordering and counting of library documents
 * from their metadata, local row state and a per-view [Context].
 */
object LibraryViews {

    /** At or above this fraction read, a file counts as read. */
    private const val READ_THRESHOLD = 0.9f

    /** How far back "Recently Added" reaches. */
    const val RECENTLY_ADDED_DAYS = 14L

    /** Reading status combines Mendeley's flag with the local progress estimate. */
    fun status(markedRead: Boolean, state: RowState): ReadingStatus = when {
        // Mendeley's flag wins even when there is no local progress, so a document marked read
        // never shows as in progress.
        markedRead -> ReadingStatus.READ
        (state.progress ?: 0f) >= READ_THRESHOLD -> ReadingStatus.READ
        // Progress below 0.9 still counts as in progress; for example 0.5 gives IN_PROGRESS and
        // 0.9 gives READ.
        state.hasProgress -> ReadingStatus.IN_PROGRESS
        else -> ReadingStatus.UNREAD
    }

    fun status(doc: RemoteDocument, state: RowState): ReadingStatus =
        status(doc.read, state)

    /** ISO-8601 lower cutoff for "added recently" (compares lexically). */
    fun recentlyAddedCutoff(now: Instant = Instant.now()): String =
        now.minus(RECENTLY_ADDED_DAYS, ChronoUnit.DAYS).toString()

    /** A stable duplicate key: DOI beats arXiv beats normalized title. */
    fun duplicateKey(doc: RemoteDocument): String = when {
        // A DOI takes precedence, so two copies that share a DOI group together even when their
        // titles differ.
        doc.doi != null -> "doi:${doc.doi}"
        doc.arxiv != null -> "arxiv:${doc.arxiv}"
        else -> "title:${TitleSimilarity.normalize(doc.title).replace(" ", "")}"
    }

    /** IDs of every document that is part of a duplicate group. */
    fun duplicateIds(documents: List<RemoteDocument>): Set<String> =
        documents.groupBy { duplicateKey(it) }.values
            .filter { it.size > 1 }
            .flatMapTo(HashSet()) { group -> group.map { it.id } }

    /**
     * Per-view inputs that come from folder walks rather than document metadata.
     * [filedIds] is null while the managed folders haven't been read yet — the
     * Unsorted view must show *nothing* then, never fill with the whole library.
     */
    data class Context(
        val filedIds: Set<String>? = null,
        val duplicateIds: Set<String> = emptySet(),
        val addedCutoff: String = STARTED_CUTOFF,
    )

    /**
     * Computed once when the object is first initialized, so a default Context keeps the same
     * cutoff for the whole run instead of moving with the clock.
     */
    private val STARTED_CUTOFF: String = recentlyAddedCutoff()

    /**
     * The view's own ordering, or null when the list keeps its incoming order.
     */
    fun ownOrder(
        view: SmartView,
        states: (String) -> RowState,
    ): Comparator<RemoteDocument>? = when (view) {
        /**
         * A null created date sorts as the empty string, which puts it after every dated document.
         */
        SmartView.RECENTLY_ADDED -> compareByDescending { it.created.orEmpty() }
        SmartView.IN_PROGRESS, SmartView.RECENTLY_OPENED ->
            compareByDescending { states(it.id).lastOpenedAt ?: 0L }
        else -> null
    }

    /** Filter (and order) [documents] for [view]. ALL and TRASH keep every document. */
    fun apply(
        view: SmartView,
        documents: List<RemoteDocument>,
        states: (String) -> RowState,
        context: Context = Context(),
    ): List<RemoteDocument> {
        // Skipping the per-document match keeps ALL and TRASH identical to the input without
        // calling states.
        val matched = if (view == SmartView.ALL || view == SmartView.TRASH) {
            documents
        } else {
            documents.filter { matches(view, it, states(it.id), context) }
        }
        // Views without their own ordering return the filtered list as is, keeping the caller's
        // order.
        val comparator = ownOrder(view, states) ?: return matched
        return matched.sortedWith(comparator)
    }

    fun matches(
        view: SmartView,
        doc: RemoteDocument,
        state: RowState,
        context: Context = Context(),
    ): Boolean = when (view) {
        SmartView.ALL, SmartView.TRASH -> true
        // A missing created date compares as the empty string, which sorts below any ISO
        // timestamp, so undated documents never count as recently added.
        SmartView.RECENTLY_ADDED -> (doc.created ?: "") >= context.addedCutoff
        SmartView.UNREAD -> status(doc, state) == ReadingStatus.UNREAD
        SmartView.IN_PROGRESS -> status(doc, state) == ReadingStatus.IN_PROGRESS
        SmartView.DOWNLOADED -> state.downloaded
        SmartView.RECENTLY_OPENED -> state.lastOpenedAt != null
        SmartView.STARRED -> doc.starred
        SmartView.AUTHORED -> doc.authored
        // Unknown until the folders have been walked: hide rather than
        // dump the whole library into a view that means "never filed".
        SmartView.UNSORTED -> context.filedIds?.let { doc.id !in it } ?: false
        SmartView.DUPLICATES -> doc.id in context.duplicateIds
    }

    /** Per-view item counts for the sidebar; TRASH takes the given [trashed] count. */
    fun counts(
        documents: List<RemoteDocument>,
        states: (String) -> RowState,
        context: Context = Context(),
        trashed: Int = 0,
    ): Map<SmartView, Int> = SmartView.entries.associateWith { view ->
        if (view == SmartView.TRASH) {
            // TRASH is never counted from documents, since ALL and TRASH match every document and
            // counting them would give the library size.
            trashed
        } else {
            documents.count { matches(view, it, states(it.id), context) }
        }
    }
}
