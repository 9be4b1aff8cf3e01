package com.bradania.zotero.reader

import com.bradania.zotero.reading.StructureMention

/**
 * One entry in the structures strip.
 *
 * [StructureRow] is the render model for [com.bradania.zotero.reading.StructureMention]:
 * it adds the resolved title and whether the structure is mentioned in the text or was
 * only deposited with the paper's DOI.
 */
data class StructureRow(
    val kind: StructureMention.Kind,
    /** Deposited PDB IDs are uppercased; mention IDs are kept as given. */
    val id: String,
    val source: Source,
    /** Resolved title for PDB rows; null for other kinds and unresolved PDBs. */
    val title: String?,
) {
    /** Where the structure shows up. */
    sealed interface Source {
        /** Text mention on [page]. */
        data class Text(val page: Int) : Source

        /** Declared by the paper's DOI metadata, not mentioned in its text. */
        data object Deposited : Source
    }

    /** Page for jump navigation; null when the row has no positive text position. */
    val page: Int?
        get() = (source as? Source.Text)?.page?.takeIf { it > 0 }

    /** True when only the DOI declares this structure. */
    val fromDoi: Boolean
        get() = source == Source.Deposited

    /**
     * Falls back to the kind's label when no title was resolved, so every row has a subtitle.
     */
    val subtitle: String
        get() = title ?: kind.label

    /**
     * Unique per row, because merge drops repeated kind and id pairs. Deposited IDs are already
     * uppercased here.
     */
    val key: String
        get() = "${kind.wire}:$id"
}
