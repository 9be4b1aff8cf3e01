package com.bradania.mendeley.translation

/** Ordering for translating other pages in the background. */
object TranslationPrefetch {
    const val BEHIND = 1
    const val AHEAD = 3

    enum class Power { MAINS, BATTERY, UNKNOWN }

    /** Pages to prefetch in order: the pages after the anchor, then from the first page up to the anchor. */
    fun order(count: Int, anchor: Int?): List<Int> {
        if (count <= 0) return emptyList()
        // A null anchor becomes -1, so the order is simply 0 until count.
        val page = (anchor ?: -1)
        // The anchor is clamped, so an anchor past the end gives an empty ahead range that starts
        // at count.
        val ahead = ((page + 1).coerceIn(0, count)) until count
        // ahead.first is the clamped start even when ahead is empty, so behind then covers every
        // page.
        val behind = 0 until ahead.first
        // For example, count 5 and anchor 2 give [3, 4, 0, 1, 2]. The anchor itself comes last.
        return ahead.toList() + behind.toList()
    }

    /** The visible pages first, then up to [AHEAD] pages in reading direction and [BEHIND] page
     *  the other way, all limited to `0 until count`. [forward] follows reading direction. */
    fun visibleFirst(count: Int, visible: IntRange, forward: Boolean = true): List<Int> {
        if (count <= 0) return emptyList()
        val pages = visible.filter { it in 0 until count }
        // Returns empty when no visible page lies in range, with no neighbours added.
        val first = pages.firstOrNull() ?: return emptyList()
        val last = pages.last()
        // For example, count 10, visible 4..5 and forward give [4, 5, 6, 7, 8, 3].
        val ahead = if (forward) (last + 1)..(last + AHEAD) else (first - 1) downTo (first - AHEAD)
        val behind = if (forward) (first - 1) downTo (first - 1) else (last + 1) downTo (last + 1)
        // distinct() drops neighbours already listed, for example when visible is not contiguous.
        return (pages + ahead.filter { it in 0 until count } + behind.filter { it in 0 until count }).distinct()
    }
}
