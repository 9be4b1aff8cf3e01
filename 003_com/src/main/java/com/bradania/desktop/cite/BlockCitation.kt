package com.bradania.desktop.cite

/**
 * One numeric citation block resolved to the entries it names.
 */
class BlockCitation(val marker: CitationMarker, val entries: List<ReferenceListEntry>)
