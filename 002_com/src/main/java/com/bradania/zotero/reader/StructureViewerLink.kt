package com.bradania.zotero.reader

import com.bradania.zotero.reading.StructureMention

/**
 * Builds the web viewer page for a structure. A pure string function, no
 * network call, no I/O.
 */
object StructureViewerLink {
    /* The viewer page for each kind. */
    fun url(kind: StructureMention.Kind, id: String): String = when (kind) {
        // The id goes into the path as given, with no encoding or validation.
        StructureMention.Kind.PDB -> "https://www.rcsb.org/3d-view/$id"
        StructureMention.Kind.ALPHAFOLD -> "https://alphafold.ebi.ac.uk/entry/$id"
        // The when covers every kind, so adding a kind breaks the build until it gets a page here.
        StructureMention.Kind.EMDB -> "https://www.ebi.ac.uk/emdb/$id"
    }

    /* The SECTION, not the compound: land the reader on the 3D entry,
       not its record top. */
    fun pubchem(cid: Long): String =
        "https://pubchem.ncbi.nlm.nih.gov/compound/$cid#section=3D-Conformer"
}
