package com.bradania.zotero.reader

import com.bradania.zotero.reading.StructureMention
import java.util.HashSet

/**
 * Merges text mentions with DOI-declared IDs into the strip's rows.
 *
 * A structure the body already mentions stays a text row. Only IDs not already
 * mentioned become [StructureRow.Source.Deposited].
 */
object StructureRows {
    fun merge(
        mentions: List<StructureMention>,
        deposited: List<String>,
        title: (String) -> String? = { null },
    ): List<StructureRow> {
        val rows = ArrayList<StructureRow>(mentions.size + deposited.size)
        val seen = HashSet<Pair<StructureMention.Kind, String>>()

        // Mentions go in first, so a structure both mentioned and deposited stays a text row.
        for (mention in mentions) {
            // The first mention of a kind and id wins and keeps its page. Later duplicates are
            // dropped.
            if (!seen.add(mention.kind to mention.id)) continue
            rows +=
                StructureRow(
                    kind = mention.kind,
                    id = mention.id,
                    source = StructureRow.Source.Text(mention.page),
                    // Titles are looked up only for PDB entries.
                    title = if (mention.kind == StructureMention.Kind.PDB) title(mention.id) else null,
                )
        }

        for (raw in deposited) {
            val id = raw.uppercase()
            // The match is case-sensitive against mention IDs as given. So a mention "1abc" does
            // not absorb deposited "1abc", which is stored as "1ABC".
            if (!seen.add(StructureMention.Kind.PDB to id)) continue
            rows +=
                StructureRow(
                    kind = StructureMention.Kind.PDB,
                    id = id,
                    source = StructureRow.Source.Deposited,
                    title = title(id),
                )
        }

        // Mentions come first in their input order, then the new deposited IDs in theirs.
        return rows
    }
}
