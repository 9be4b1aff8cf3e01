package com.bradania.zotero.reader

import com.bradania.zotero.reading.StructureMention

/**
 * A tapped inline identifier; delegates to [StructureOpen.mention].
 */
internal suspend fun StructureSection.openMention(
    kind: StructureMention.Kind,
    id: String,
    confirmed: Boolean,
) = StructureOpen.mention(lookup, kind, id, confirmed)
