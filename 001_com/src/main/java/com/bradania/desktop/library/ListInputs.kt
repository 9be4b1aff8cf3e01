package com.bradania.desktop.library

/**
 * The pre-filter inputs of a derived-list evaluation, bundled so the cache can compare them wholesale.
 *
 * [states] is a snapshot map whose mutations replace its identity, so it is compared by reference.
 * [tags] are compared by content.
 *
 * Equality is manual: a data class would compare the maps by content every cache lookup; store
 * mutations replace their maps, so an unchanged identity means unchanged data, and the
 * reference compare keeps the memo in the render path cheap.
 */
class ListInputs(
    val catalog: CatalogIndex,
    val folderId: String?,
    val members: Set<String>?,
    val query: String,
    val sort: DesktopLibrary.Sort,
    val view: SmartView,
    val states: Map<String, RowState>,
    val tags: Set<String> = emptySet(),
    /** The non-Mendeley facts the smart view depends on ([LibraryViews.Context]). */
    val viewContext: LibraryViews.Context = LibraryViews.Context(),
) {
    /**
     * A document with no local entry reads as NONE, so callers never handle null.
     */
    fun state(id: String): RowState = states[id] ?: RowState.NONE

    /** True when the ONLY difference from [other] is the query text. */
    fun onlyQueryChangedFrom(other: ListInputs): Boolean =
        query != other.query &&
            catalog === other.catalog &&
            folderId == other.folderId &&
            members === other.members &&
            sort == other.sort &&
            view == other.view &&
            states === other.states &&
            tags == other.tags &&
            viewContext == other.viewContext

    /**
     * catalog, members and states compare by reference; a new map with identical contents still
     * counts as a change and misses the cache.
     */
    override fun equals(other: Any?): Boolean =
        other is ListInputs &&
            catalog === other.catalog &&
            folderId == other.folderId &&
            members === other.members &&
            query == other.query &&
            sort == other.sort &&
            view == other.view &&
            states === other.states &&
            tags == other.tags &&
            viewContext == other.viewContext

    /**
     * Must agree with equals: identity hashes for the reference-compared fields, content hashes
     * for the rest, or equal inputs could land in different buckets.
     */
    override fun hashCode(): Int =
        listOf(
            System.identityHashCode(catalog),
            folderId,
            System.identityHashCode(members),
            query,
            sort,
            view,
            System.identityHashCode(states),
            tags,
            viewContext,
        ).hashCode()
}
