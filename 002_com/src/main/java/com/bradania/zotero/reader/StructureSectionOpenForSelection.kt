package com.bradania.zotero.reader

/**
 * A selected word or phrase resolving to a structure; delegates to
 * [StructureOpen.selection].
 */
internal suspend fun StructureSection.openForSelection(text: String) =
    StructureOpen.selection(lookup, text)
