/*
 * Bundles reading items, an AST JSON string and source blocks keyed by string; it is not a data
 * class, so equality is by identity.
 */
package com.bradania.zotero.reading

class ParsedEnvelope(
    val items: List<ReadingItem>,
    val astJson: String,
    val sources: Map<String, SourceBlock>,
)
