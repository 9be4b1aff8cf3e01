/*
 * Bundles every listing input into one value whose equality checks catalog, members and states by
 * instance and the other fields by value.
 */
package com.bradania.desktop.library

/** The full set of inputs a document listing is computed from. */
class ListInputs(
    val catalog: CatalogIndex,
    val folderId: String?,
    val members: Set<String>?,
    val query: String,
    val sort: DesktopLibrary.Sort,
    val view: SmartView,
    val states: Map<String, RowState>,
    val tags: Set<String> = emptySet(),
    val viewContext: LibraryViews.Context = LibraryViews.Context(),
) {
    /**
     * Ids absent from states fall back to RowState.NONE, so every id has a state.
     */
    fun state(id: String): RowState = states[id] ?: RowState.NONE

    /**
     * True only when the query differs while every other field matches by the same rules as
     * equals; an unchanged query gives false.
     */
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
     * A newly built but equal catalog, members set or states map makes two inputs unequal.
     */
    override fun equals(other: Any?): Boolean = other is ListInputs &&
        catalog === other.catalog && folderId == other.folderId && members === other.members &&
        query == other.query && sort == other.sort && view == other.view && states === other.states &&
        tags == other.tags && viewContext == other.viewContext

    // catalog, members and states are compared by identity, so they hash by identity too
    override fun hashCode(): Int = listOf(
        System.identityHashCode(catalog), folderId, System.identityHashCode(members), query, sort, view,
        System.identityHashCode(states), tags, viewContext,
    ).hashCode()
}
