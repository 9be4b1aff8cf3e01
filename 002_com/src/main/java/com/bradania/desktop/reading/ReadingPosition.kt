/*
 * Picks the reading card to scroll to for a source page, preferring text cards over figures and
 * tables among those at or after the page.
 */
package com.bradania.desktop.reading

import com.bradania.zotero.reading.ReadingItem

// <editor-fold desc="position">

/** Figures and tables; the first pass of [readingAnchorIndex] skips them. */
internal val ReadingItem.isFigureCard: Boolean
    get() = type == "figure" || type == "table"

/**
 * The index of the card to scroll to for the page [target]. Prefers a non-figure card whose
 * `sourcePage` is at or after [target]; else any card at/after; else the last card. When
 * [requireReach] is set and nothing lies at or after [target], it returns `null` instead.
 */
internal fun readingAnchorIndex(
    target: Int,
    items: List<ReadingItem>,
    requireReach: Boolean = false,
): Int? {
    // First pass: a text card at or after the page, so a figure card doesn't become the anchor
    // when text is available.
    val textReach =
        items.indexOfFirst { !it.isFigureCard && it.sourcePage >= target }
    // For example, pages [3 table, 3 text] with target 3 give 1, the text card, though the table
    // comes first; pages [1 text, 4 figure] with target 2 fall through to anyReach and give 1.
    if (textReach >= 0) return textReach
    val anyReach = items.indexOfFirst { it.sourcePage >= target }
    if (anyReach >= 0) return anyReach
    // With requireReach, a card before target doesn't count.
    if (requireReach) return null
    // Null when items is empty, even without requireReach.
    return items.indices.lastOrNull()
}

// </editor-fold>
