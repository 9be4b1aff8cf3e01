package com.bradania.desktop.ui

/** Pure rearrangement of a strip of items: where each item sits and where a dragged one lands. */
internal object StripReorderRule {

    /** Each item's starting coordinate, given every item's measured size and the gap. */
    fun starts(sizes: List<Int>, gap: Int): List<Int> {
        var at = 0
        // Each start is the running sum of earlier sizes plus one gap per item, e.g. sizes [10,
        // 20], gap 4 give [0, 14].
        return sizes.map { at.also { _ -> at += it + gap } }
    }

    /** Slot the dragged item would take at [offset], given the others' measured centres. */
    fun dropIndex(starts: List<Int>, sizes: List<Int>, dragged: Int, offset: Float): Int {
        val at = starts[dragged] + offset
        // Moving forward compares against the dragged item's far edge, moving back against its start.
        val others = starts.indices.filter { it != dragged }
        val limit = if (offset >= 0) at + sizes[dragged] else at
        // The count of other centres before the limit is the slot, so an item dropped past every
        // centre lands last.
        return others.count { centre(starts, sizes, it) < limit }
    }

    /** Keeps the dragged item inside `[0, total]` however far the drag strays. */
    fun clampOffset(start: Int, size: Int, total: Int, offset: Float): Float =
        offset.coerceIn(-start.toFloat(), (total - size - start).toFloat().coerceAtLeast(-start.toFloat()))

    /** List with [from] taken out and re-inserted at [to]; the identity when nothing moved. */
    fun <K> moved(order: List<K>, from: Int, to: Int): List<K> {
        if (from == to || from !in order.indices) return order
        return order.toMutableList().apply {
            val item = removeAt(from)
            // After removal the list is one shorter, so [to] is clamped to the new size.
            add(to.coerceIn(0, size), item)
        }
    }

    private fun centre(starts: List<Int>, sizes: List<Int>, i: Int) = starts[i] + sizes[i] / 2f
}
