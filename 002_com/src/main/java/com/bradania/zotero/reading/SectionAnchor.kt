package com.bradania.zotero.reading

import com.bradania.zotero.core.CoreEmbeddedStructure

/**
 * A section heading anchored to its in-document position, for the table of contents: the heading is navigated to at
 * [destination] and nested [depth] levels deep (0 = top).
 *
 * @property destination the heading's outline destination.
 * @property depth nesting level: 0 = top level.
 */
data class SectionAnchor(
    val destination: CoreEmbeddedStructure.Destination,
    val depth: Int,
)
