package com.bradania.desktop.cite

import androidx.compose.ui.geometry.Rect

/**
 * An active reference-list target: its [key], a [label], the reference-list
 * [entries] it resolves to, and the [anchor] rectangle it occupies.
 */
internal data class CitationTarget(
    val key: Any,
    val label: String,
    val entries: List<ReferenceListEntry>,
    val anchor: Rect,
)
